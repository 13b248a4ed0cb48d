package com.lanlenix.optihuella

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rutas compartidas de exportación para huellas y firmas: SVG vectorial, PNG en resolución
 * elegida (tamaño real a 1200 ppp y versiones más grandes) y un PDF de ficha de huellas.
 */
object ExportActions {

    /** Una resolución de PNG elegible por el usuario (tamaño impreso en mm + ppp). */
    data class PngSize(val label: String, val widthMm: Float, val dpi: Int)

    data class Out(val file: File, val mime: String, val title: String)
    /**
     * placed can be fewer than the fingers passed in.
     */
    data class SheetOut(val out: Out, val placed: Int)

    // Tamaño real a 1200 ppp, más versiones ampliadas para diseño/grabado.
    private val fingerSizes = listOf(
        PngSize("Tamaño real (2,5 cm) a 1200 ppp — para imprimir junto a la firma", 25f, 1200),
        PngSize("Mediana (5 cm) a 600 ppp — para diseño", 50f, 600),
        PngSize("Grande (10 cm) a 600 ppp — para grabado o ampliación", 100f, 600),
    )
    private val signatureSizes = listOf(
        PngSize("Tamaño real (6 cm) a 1200 ppp — para documentos impresos", 60f, 1200),
        PngSize("Grande (12 cm) a 600 ppp — para diseño o ampliación", 120f, 600),
    )

    fun pngSizes(kind: Kind): List<PngSize> =
        if (kind == Kind.HUELLA) fingerSizes else signatureSizes

    /**
     * Locale.US keeps the digits ASCII whatever the device locale.
     */
    private fun stamp(item: Item): String =
        SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date(item.created))

    private fun dir(ctx: Context) = Temp.shareDir(ctx).apply { mkdirs() }

    /** Tinta del guardado, reconstruida desde su bitmap. */
    private fun inkOf(ctx: Context, item: Item): FingerInk {
        // An unreadable image aborts the export with IllegalStateException.
        val bmp = Store.load(ctx, item) ?: error("imagen ilegible")
        return FingerInk.fromBitmap(bmp)
    }

    /** Exporta el SVG vectorial del trazado. */
    fun svg(ctx: Context, item: Item): Out {
        val ink = inkOf(ctx, item)
        val trace = ink.trace ?: error("sin trazado")
        if (trace.contours.isEmpty()) error("la imagen no tiene tinta")
        // The id keeps names distinct when kind and minute coincide.
        val name = "${item.kind.name.lowercase()}_${stamp(item)}_${item.id}.svg"
        val file = File(dir(ctx), name)
        val meta = SvgExporter.Meta(
            if (item.kind == Kind.HUELLA) "Huella" else "Firma",
            if (item.kind == Kind.HUELLA) item.detail else "",
            SimpleDateFormat("d 'de' MMMM 'de' yyyy", Locale("es")).format(Date(item.created)),
        )
        FileOutputStream(file).use { out ->
            SvgExporter.write(
                out,
                trace,
                ink.color,
                if (item.kind == Kind.HUELLA) 25f else null,
                meta,
                2,
                true,
            )
        }
        return Out(file, "image/svg+xml", "Compartir ${item.name} (SVG)")
    }

    /** Exporta el PNG guardado a tamaño físico real y resolución elegida. */
    fun png(ctx: Context, item: Item, size: PngSize): Out {
        val ink = inkOf(ctx, item)
        val trace = ink.trace ?: error("sin trazado")
        if (trace.contours.isEmpty()) error("la imagen no tiene tinta")
        // Nominal width is widthMm / 25.4 × dpi, e.g. 25 mm at 1200 ppp ≈ 1181 px; the name uses
        // the width actually returned.
        val (bitmap, dims) = InkExportAndroid.renderPng(trace, ink.color, size.widthMm, size.dpi, true)
        val name =
            "${item.kind.name.lowercase()}_${stamp(item)}_${dims.width}px_${item.id}.png"
        val file = File(dir(ctx), name)
        file.outputStream().use { out ->
            InkExportAndroid.writePng(bitmap, dims.effectiveDpi, out)
        }
        // The bitmap is unusable after this, so it comes only after writing.
        bitmap.recycle()
        return Out(file, "image/png", "Compartir ${item.name} (PNG ${dims.width}×${dims.height})")
    }

    // ── Ficha de 10 huellas ────────────────────────────────────────────────────────

    /** La huella de mejor calidad guardada para cada dedo de la ficha. */
    fun bestPerFinger(items: List<Item>): Map<String, Item> =
        items.filter { it.kind == Kind.HUELLA && TenPrintLayout.slotNumber(it.detail) != null }
            .groupBy { TenPrintLayout.slotNumber(it.detail)!! }
            // mejor calidad; ante empate, la captura más reciente
            .mapValues { (_, group) -> group.maxWith(compareBy({ it.quality }, { it.created })) }
            .values.associateBy { it.detail }

    /** PDF de la ficha de huellas. [pick] ya debe estar deduplicado por dedo. */
    fun sheet(ctx: Context, pick: Map<String, Item>, withPerson: Boolean, page: TenPrintLayout.PageSize): SheetOut {
        val inks = LinkedHashMap<String, FingerInk>()
        for ((cell, it) in pick) {
            var ink = inkOf(ctx, it)
            // con trazado, se suelta el bitmap para no conservar los alfas completos en memoria
            val t = ink.trace
            // An ink with no trace, or an empty one, keeps its bitmap so the sheet can still draw
            // it.
            if (t != null && t.contours.isNotEmpty()) {
                ink.bitmap?.recycle()
                ink = FingerInk(t, null, ink.color)
            }
            inks[cell] = ink
        }
        val person = if (withPerson) {
            val pr = Profile.load(ctx)
            if (pr.name.isNotBlank() || pr.cc.isNotBlank()) TenPrintSheet.personFrom(pr) else null
        } else null
        // Named by current time at minute resolution, so two sheets exported in the same minute
        // share a name and the later overwrites the earlier.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
        val file = File(dir(ctx), "ficha_huellas_$stamp.pdf")
        val layout = file.outputStream().use { out ->
            TenPrintSheet.write(out, inks, person, page)
        }
        // Only inks without a usable trace still hold a bitmap here; recycling must follow the
        // write, which reads them.
        for (ink in inks.values) ink.bitmap?.recycle()
        return SheetOut(Out(file, "application/pdf", "Compartir ficha de huellas"), layout.placed.size)
    }

    /** Tamaño legible: MB desde 1 MiB, si no KB redondeados hacia arriba. */
    fun sizeLabel(f: File): String = f.length().let { bytes ->
        if (bytes >= 1 shl 20) "%.1f MB".format(Locale("es"), bytes / 1.048576e6)
        else "${(bytes + 1023) / 1024} KB"
    }

    /** Intent de chooser para enviar el archivo. */
    fun shareIntent(ctx: Context, o: Out): Intent {
        // The authority must match the FileProvider declared for this app, and the file must sit
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", o.file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = o.mime
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(send, o.title)
    }

    /** Copia el archivo generado a un Uri destino elegido por el usuario. */
    @Throws(IOException::class)
    fun copyTo(ctx: Context, o: Out, dest: Uri) {
        // A null stream raises IllegalStateException, not IOException.
        ctx.contentResolver.openOutputStream(dest, "w")?.use { out ->
            o.file.inputStream().use { it.copyTo(out) }
        } ?: error("no se pudo escribir en el destino")
    }
}
