/*
 * Keeps a private catalog of captured images. Each image is stored encrypted under filesDir/items,
 * and the list describing them is kept as encrypted JSON in catalog.bin, with index.json read only
 * when catalog.bin is absent. Every mutation reads the list through all(), changes it by id and
 * rewrites it whole through write(). Those steps run under the Store monitor, so concurrent
 * read-modify-write cycles don't interleave. Export and share paths decrypt an image and copy it
 * to MediaStore or a share folder, and gallery URIs are recorded in the catalog so delete() can
 * remove them.
 */
package com.lanlenix.optihuella

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

object Store {

    /**
     * Calls mkdirs() on every access, so callers never need to create the folder first; its result
     * is ignored.
     */
    fun dir(ctx: Context): File =
        File(ctx.filesDir, "items").apply { mkdirs() }

    // Catálogo cifrado (catalog.bin) y su legado en claro (index.json).
    private fun indexEnc(ctx: Context) = File(dir(ctx), "catalog.bin")
    private fun indexPlain(ctx: Context) = File(dir(ctx), "index.json")

    /**
     * catalog.bin takes precedence over index.json, and null means neither exists. Decryption or
     * read exceptions propagate to all(), which treats them as a degraded read.
     */
    private fun readIndex(ctx: Context): String? {
        val enc = indexEnc(ctx)
        if (enc.exists()) return String(Crypto.decrypt(enc.readBytes()))
        val plain = indexPlain(ctx)
        return if (plain.exists()) plain.readText() else null
    }

    @Synchronized
    fun all(ctx: Context): List<Item> {
        val list = mutableListOf<Item>()
        // Set when the index can't be read, isn't a JSON array, or any single entry fails to
        // parse; good entries are still kept.
        var degraded = false
        val raw = try {
            readIndex(ctx)
        } catch (e: Exception) {
            degraded = true
            null
        }
        if (raw != null) {
            val arr = try { JSONArray(raw) } catch (e: Exception) { degraded = true; null }
            // The per-entry try drops only the bad entry, for example a missing id, name, kind or
            // created, or a kind string that Kind.valueOf rejects. Optional fields fall back to
            // detail "", quality -1, pattern "" and an empty gallery.
            if (arr != null) for (i in 0 until arr.length()) try {
                val o = arr.getJSONObject(i)
                val g = o.optJSONArray("gallery")
                list.add(
                    Item(
                        o.getString("id"),
                        Kind.valueOf(o.getString("kind")),
                        o.getString("name"),
                        o.optString("detail"),
                        o.getLong("created"),
                        gallery = if (g == null) emptyList()
                            else (0 until g.length()).map { g.getString(it) },
                        quality = o.optInt("quality", -1),
                        pattern = o.optString("pattern"),
                    )
                )
            } catch (e: Exception) { degraded = true }
        }

        // Ante un fallo de lectura, completar con los .png/.enc sin entrada
        // (nombrados "Recuperada").
        if (degraded || raw == null) {
            // Seeded with the parsed ids. Because add() returns false for an id already present,
            // an X.png beside an X.enc yields a single recovered entry with id X.
            val known = mutableSetOf<String>()
            list.forEach { known.add(it.id) }
            dir(ctx).listFiles { f -> f.name.endsWith(".png") || f.name.endsWith(".enc") }
                ?.forEach { f ->
                    val id = f.name.substringBeforeLast('.')
                    if (known.add(id)) list.add(
                        Item(id, Kind.HUELLA, "Recuperada",
                            "Revisa si es huella o firma", f.lastModified())
                    )
                }
            // The repaired list is written back, so the next read is clean. When nothing was
            // found, nothing is written and an unreadable catalog.bin stays on disk.
            if (list.isNotEmpty()) write(ctx, list)
        }
        // Entries whose exists(ctx) is false are left out of the result. Because every mutator
        // writes what all() returns, the next mutation drops them from the stored catalog too.
        return list.distinctBy { it.id }.filter { it.exists(ctx) }
            .sortedByDescending { it.created }
    }

    // Cifra los PNG sueltos de versiones anteriores.
    // Verifica cada archivo: escribe a temporal, comprueba descifra = origen,
    // recién entonces borra el original.
    @Synchronized
    fun migrate(ctx: Context): Int {
        // Si quedó un index.json plano y sin catálogo cifrado, re-escribirlo
        // cifrado; si no hay nada que salvar, borrarlo.
        if (indexPlain(ctx).exists() && !indexEnc(ctx).exists()) {
            // catalog.bin is absent here, so all() parses index.json. Its recovery branch may
            // already have written catalog.bin and deleted index.json; this write re-encrypts the
            // filtered list.
            val recovered = all(ctx)
            if (recovered.isNotEmpty()) write(ctx, recovered)
            else indexPlain(ctx).delete()
        }
        var count = 0
        // Si quedaron ambos archivos, se decide por contenido, sin asumir
        // cuál de los dos es el bueno.
        all(ctx).forEach { item ->
            val legacy = item.legacyFile(ctx)
            val enc = item.file(ctx)
            if (!legacy.exists()) return@forEach
            // With both copies present, a .enc that decrypts to exactly the legacy bytes makes the
            // legacy file redundant. A mismatch or a decrypt failure, which runCatching maps to
            // false, discards the .enc so it is rebuilt from the legacy file below.
            if (enc.exists()) {
                val same = runCatching {
                    Crypto.decrypt(enc.readBytes()).contentEquals(legacy.readBytes())
                }.getOrDefault(false)
                if (same) legacy.delete() else enc.delete()
                if (same) return@forEach
            }
            val plain = legacy.readBytes()
            val cipher = Crypto.encrypt(plain)
            // check throws IllegalStateException and aborts the whole migration before the
            // original is touched. Items handled earlier in the loop stay migrated.
            check(Crypto.decrypt(cipher).contentEquals(plain)) { "verificación de cifrado fallida" }
            writeAtomic(enc, cipher)
            // Re-reads from disk after the rename, so the legacy file is deleted only once the
            // stored copy is proven to decrypt. count includes only items encrypted in this run,
            // not duplicates resolved above.
            check(Crypto.decrypt(enc.readBytes()).contentEquals(plain)) { "verificación en disco fallida" }
            legacy.delete()
            count++
        }
        return count
    }

    /**
     * Writes a sibling .tmp, fsyncs it and renames it over the target. If the rename fails, the
     * temp file is removed and IllegalStateException is thrown.
     */
    private fun writeAtomic(target: File, bytes: ByteArray) {
        val tmp = File(target.path + ".tmp")
        tmp.outputStream().use { out ->
            out.write(bytes)
            out.fd.sync()
        }
        if (!tmp.renameTo(target)) {
            tmp.delete()
            error("No se pudo guardar")
        }
    }

    /**
     * Neither file existing makes readBytes throw. load and loadThumb turn that into null, and
     * shareIntent lets it propagate.
     */
    fun bytes(ctx: Context, item: Item): ByteArray {
        val enc = item.file(ctx)
        // Sin .enc, se lee el archivo legado en claro.
        return if (enc.exists()) Crypto.decrypt(enc.readBytes())
        else item.legacyFile(ctx).readBytes()
    }

    // El JSON se cifra antes de tocar disco: el catálogo solo existe en
    // claro en memoria.
    @Synchronized
    private fun write(ctx: Context, items: List<Item>) {
        val json = JSONArray().apply {
            items.forEach { item ->
                put(
                    JSONObject()
                        .put("id", item.id)
                        .put("kind", item.kind.name)
                        .put("name", item.name)
                        .put("detail", item.detail)
                        .put("created", item.created)
                        .put("gallery", JSONArray(item.gallery))
                        .put("quality", item.quality)
                        .put("pattern", item.pattern)
                )
            }
        }
        val plain = json.toString().toByteArray()
        val cipher = Crypto.encrypt(plain)
        // Verified in memory before anything touches disk, so a bad round trip leaves the existing
        // catalog intact.
        check(Crypto.decrypt(cipher).contentEquals(plain)) { "verificación de cifrado fallida" }
        // Escritura atómica + sync: un corte a medias no puede dejar el
        // catálogo truncado.
        val target = indexEnc(ctx)
        val tmp = File(target.path + ".tmp")
        tmp.outputStream().use { out ->
            out.write(cipher)
            out.fd.sync()
        }
        if (!tmp.renameTo(target)) {
            // Si rename no reemplaza el destino, borrarlo y reintentar.
            target.delete()
            if (!tmp.renameTo(target)) error("No se pudo guardar la lista")
        }
        // The plain file is removed only after the encrypted catalog is in place.
        indexPlain(ctx).delete() // ya cifrado
    }

    @Synchronized
    fun add(
        ctx: Context, kind: Kind, name: String, detail: String,
        bmp: Bitmap, quality: Int = -1, pattern: String = "",
    ): Item {
        // The id is the time in base 36 plus a four-digit random suffix; for example, millis
        // 1000000 gives "lfls" and, with 4821, "lfls4821".
        val time = System.currentTimeMillis()
        val item = Item(
            time.toString(36) + (1000..9999).random(),
            kind, name, detail, time,
            quality = quality, pattern = pattern,
        )
        // The image is written before the catalog entry, so the entry never points to an image not
        // yet stored. Any existing entry with the same id is replaced.
        val all = all(ctx)
        // PNG is lossless, so the quality argument has no effect here.
        val png = ByteArrayOutputStream().apply { bmp.compress(Bitmap.CompressFormat.PNG, 100, this) }.toByteArray()
        val target = item.file(ctx)
        writeAtomic(target, Crypto.encrypt(png))
        write(ctx, all.filter { it.id != item.id } + item)
        return item
    }

    @Synchronized
    fun rename(ctx: Context, item: Item, name: String) {
        // Matches by id, not by instance. An id absent from the catalog rewrites the list
        // unchanged.
        val all = all(ctx).map { if (it.id == item.id) it.copy(name = name) else it }
        write(ctx, all)
    }

    @Synchronized
    fun setKind(ctx: Context, item: Item, kind: Kind) {
        val all = all(ctx).map { if (it.id == item.id) it.copy(kind = kind) else it }
        write(ctx, all)
    }

    // Borra la entrada SIEMPRE. Devuelve cuántas filas de Galería se borraron.
    @Synchronized
    fun delete(ctx: Context, item: Item): Int {
        // Usar la copia del catálogo si existe, con su galería actual.
        val current = all(ctx).find { it.id == item.id } ?: item
        // Counts the rows the resolver reports removed. A failing URI is skipped so the remaining
        // ones and the local cleanup still run.
        var ok = 0
        current.gallery.forEach {
            try { ok += ctx.contentResolver.delete(Uri.parse(it), null, null) }
            catch (e: Exception) {}
        }
        item.file(ctx).delete()
        item.legacyFile(ctx).delete()
        // Share copies are found by name because shareIntent embeds the item id in each file name.
        Temp.shareDir(ctx).listFiles { f -> f.name.contains(item.id) }?.forEach { it.delete() }
        // Reads the catalog again instead of reusing the earlier read, then writes it without this
        // id.
        write(ctx, all(ctx).filter { it.id != item.id })
        return ok
    }

    fun load(ctx: Context, item: Item): Bitmap? =
        try {
            val b = bytes(ctx, item)
            BitmapFactory.decodeByteArray(b, 0, b.size)
        } catch (e: Exception) { null }

    // Decodifica con muestreo 1/2, 1/4… mientras el lado largo no baje
    // de maxSide.
    fun loadThumb(ctx: Context, item: Item, maxSide: Int = 400): Bitmap? =
        try {
            val b = bytes(ctx, item)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(b, 0, b.size, bounds)
            var sample = 1
            // For 3000x2000 with maxSide 400: 1500 ≥ 400 gives 2, 750 ≥ 400 gives 4, and 375 stops
            // the loop, so it decodes at 1/4 (750 px long side). If bounds fail to decode, the
            // loop doesn't run and sample stays 1.
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
            BitmapFactory.decodeByteArray(b, 0, b.size, BitmapFactory.Options().apply { inSampleSize = sample })
        } catch (e: Exception) { null }

    private fun outName(item: Item): String {
        // Locale.US keeps ASCII digits, and the time uses the default zone. The name has minute
        // resolution, so two items of the same kind in one minute share it; shareIntent appends
        // the id.
        val fmt = java.text.SimpleDateFormat("yyyyMMdd_HHmm", java.util.Locale.US)
        return "${item.kind.name.lowercase()}_${fmt.format(java.util.Date(item.created))}"
    }

    // Fondo blanco con margen del 6%.
    fun onWhite(src: Bitmap): Bitmap {
        // A 1000x500 source gives a margin of 60 and a 1120x620 output with the source drawn at
        // (60,60). Transparent pixels end up white because the source is drawn over an opaque
        // white fill.
        val margin = (maxOf(src.width, src.height) * 0.06f).toInt()
        val out = Bitmap.createBitmap(
            src.width + 2 * margin, src.height + 2 * margin, Bitmap.Config.ARGB_8888
        )
        val c = android.graphics.Canvas(out)
        c.drawColor(android.graphics.Color.WHITE)
        c.drawBitmap(src, margin.toFloat(), margin.toFloat(), null)
        return out
    }

    // Guarda en Pictures/OptiHuella vía MediaStore; devuelve false si alguna
    // de las copias pedidas no se pudo guardar.
    fun exportToGallery(
        ctx: Context, item: Item, transparent: Boolean, view: Boolean,
    ): Boolean {
        // Collects the URIs of copies that were fully written, for recording in the catalog.
        val saved = mutableListOf<String>()
        var allTried = true
        fun insert(name: String, mime: String, write: (OutputStream) -> Unit): Boolean {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, mime)
                // On Q and later the row stays pending, hidden from other apps, until the write
                // finishes. Older versions get no folder or pending flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/OptiHuella")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            val uri = ctx.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
            ) ?: return false
            // Ante cualquier fallo se borra la entrada pendiente.
            return try {
                // use closes the stream after write. A null stream is turned into an error so the
                // catch deletes the row.
                ctx.contentResolver.openOutputStream(uri)?.use(write)
                    ?: error("sin salida")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0)
                    ctx.contentResolver.update(uri, values, null, null)
                }
                saved.add(uri.toString())
                true
            } catch (e: Throwable) {
                // Throwable is caught so even an error from the write lambda removes the
                // half-created row.
                ctx.contentResolver.delete(uri, null, null); false
            }
        }
        // insert runs before && is evaluated, so the second copy is attempted even after the first
        // failed. Requesting neither copy returns true.
        if (transparent) allTried = insert("${outName(item)}.png", "image/png") {
            // The transparent copy is the decrypted stored bytes, not a re-encoded bitmap.
            it.write(bytes(ctx, item))
        } && allTried
        if (view) allTried = insert("${outName(item)}_vista.jpg", "image/jpeg") { out ->
            val bmp = load(ctx, item) ?: error("imagen ilegible")
            onWhite(bmp).compress(Bitmap.CompressFormat.JPEG, 95, out)
        } && allTried
        // Registra las URIs en el catálogo para que delete() también las borre.
        if (saved.isNotEmpty()) synchronized(this) {
            // Locks the same monitor as the @Synchronized methods, because exportToGallery itself
            // isn't synchronized.
            write(ctx, all(ctx).map {
                if (it.id == item.id) it.copy(gallery = it.gallery + saved) else it
            })
        }
        return allTried
    }

    // Intent de compartir: copia a Temp.shareDir; el archivo privado nunca
    // se expone por fuera. Si se da mark, se aplica como marca de agua.
    fun shareIntent(ctx: Context, item: Item, white: Boolean, mark: String? = null): Intent {
        val dir = Temp.shareDir(ctx).apply { mkdirs() }
        val f = File(dir, "${outName(item)}_${item.id}.${if (white) "jpg" else "png"}")
        // With no white background and no mark, the stored bytes are copied as-is without
        // decoding.
        if (!white && mark == null) {
            FileOutputStream(f).use { it.write(bytes(ctx, item)) }
        } else {
            val loaded = load(ctx, item) ?: error("imagen ilegible")
            // The watermark is applied before onWhite, so it lands on the image and not on the
            // added margin.
            val bmp = mark?.let { Watermark.apply(loaded, it) } ?: loaded
            f.outputStream().use {
                if (white) onWhite(bmp).compress(Bitmap.CompressFormat.JPEG, 95, it)
                else bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        // FileProvider rejects files outside the paths configured for this authority, so
        // Temp.shareDir must be one of them.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = if (white) "image/jpeg" else "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Grants read access to the receiving app only through this intent.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(send, "Compartir ${item.name}")
    }
}
