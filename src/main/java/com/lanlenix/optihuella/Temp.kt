package com.lanlenix.optihuella

import android.content.Context
import java.io.File

/** Gestión de archivos temporales en la caché. */
object Temp {
    /**
     * Timestamped names let several captures coexist. wipeAll finds them by the "capture" prefix.
     */
    fun capture(c: Context) = File(c.cacheDir, "capture_${System.currentTimeMillis()}.jpg")
    fun doc(c: Context) = File(c.cacheDir, "doc.pdf")
    fun shareDir(c: Context) = File(c.cacheDir, "share")
    fun scanDir(c: Context) = File(c.cacheDir, "scan")
    fun fingersDir(c: Context) = File(c.cacheDir, "fingers")

    /** Borra fotos temporales, el PDF y el contenido de las carpetas share, scan y fingers. */
    fun wipeAll(c: Context) {
        // listFiles returns null if the folder is missing. Only direct children are removed.
        c.cacheDir.listFiles { f -> f.isFile && f.name.startsWith("capture") }?.forEach { it.delete() }
        doc(c).delete()
        shareDir(c).listFiles()?.forEach { it.delete() }
        scanDir(c).listFiles()?.forEach { it.delete() }
        fingersDir(c).listFiles()?.forEach { it.delete() }
    }

    /** Borra exportaciones compartidas más viejas que [maxAgeMs] (por defecto 15 min). */
    fun wipeOldShares(c: Context, maxAgeMs: Long = 15 * 60 * 1000L) {
        // Default cutoff is 900000 ms. Only files strictly older are deleted.
        val cutoff = System.currentTimeMillis() - maxAgeMs
        shareDir(c).listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
    }
}
