package com.lanlenix.optihuella

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class Item(
    val id: String,
    val kind: Kind,
    val name: String,
    val detail: String,
    val created: Long,
    // IDs de la galería, o vacía si no tiene.
    val gallery: List<String> = emptyList(),
    // Calidad del trazo, o -1 si no se calculó.
    val quality: Int = -1,
    // Patrón del trazo serializado, o "" si no se guardó.
    val pattern: String = "",
) {
    fun file(ctx: Context) = File(Store.dir(ctx), "$id.enc")

    // Documentos guardados antes del cifrado.
    fun legacyFile(ctx: Context) = File(Store.dir(ctx), "$id.png")

    /**
     * True if either the encrypted file or the pre-encryption file is present.
     */
    fun exists(ctx: Context): Boolean = file(ctx).exists() || legacyFile(ctx).exists()

    /**
     * Spanish month names regardless of device locale; created is read as epoch milliseconds.
     */
    fun dateText(): String =
        SimpleDateFormat("d MMM yyyy, HH:mm", Locale("es")).format(Date(created))
}
