package com.lanlenix.optihuella

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import kotlin.math.ceil

/**
 * Puente Android del trazador: lleva el ridge enhanced (o cualquier Bitmap) a un [InkTrace] y de
 * ahí a exports vectoriales (Path) o rasterizados de tamaño arbitrario vía [HiResExport].
 *
 * El raster sale del MISMO artwork vectorial, no de un upscale bitmap. Este objeto fuerza esa
 * ruta trazando el input y rellenando, en vez de aceptar/estirar pixeles.
 */
object InkExportAndroid {

    /** Pixeles ARGB de [bmp], convirtiéndolo a ARGB_8888 si hace falta. */
    fun pixels(bmp: Bitmap): IntArray {
        // Only the temporary ARGB_8888 copy is recycled; the caller's bitmap is never touched.
        val src = if (bmp.config == Bitmap.Config.ARGB_8888) bmp else bmp.copy(Bitmap.Config.ARGB_8888, false)
        val out = IntArray(src.width * src.height)
        src.getPixels(out, 0, src.width, 0, 0, src.width, src.height)
        if (src !== bmp) src.recycle()
        return out
    }

    /** Atajo: traza [bmp] directo a un [InkTrace]. */
    fun trace(bmp: Bitmap, opt: SvgTracer.Options = SvgTracer.Options()): InkTrace =
        SvgTracer.traceArgb(pixels(bmp), bmp.width, bmp.height, opt)

    /**
     * Vector → Path de Android. Usa el fill-rule EVEN_ODD para que los huecos queden abiertos.
     */
    fun toPath(trace: InkTrace, scale: Float = 1f, dx: Float = 0f, dy: Float = 0f): Path {
        // EVEN_ODD empties the holes by alternation, whatever each contour's direction.
        val path = Path().apply { fillType = Path.FillType.EVEN_ODD }
        trace.emit(object : InkPathSink {
            override fun moveTo(x: Float, y: Float) { path.moveTo(x, y) }
            override fun lineTo(x: Float, y: Float) { path.lineTo(x, y) }
            override fun cubicTo(c1x: Float, c1y: Float, c2x: Float, c2y: Float, x: Float, y: Float) {
                path.cubicTo(c1x, c1y, c2x, c2y, x, y)
            }
            override fun close() { path.close() }
        }, scale, dx, dy)
        return path
    }

    /**
     * Trace → raster para PNG. El raster se hornea ([HiResExport]) desde el MISMO artwork
     * vectorial y, si [cropToInk], el lienzo se ajusta a la bbox de tinta (+ [marginPx]) en vez de
     * todo el canvas — con centrado por bbox la tinta queda centrada por construcción. Se rellena
     * con el RGB de [color]. Devuelve el bitmap y el tamaño de salida efectivo.
     */
    fun renderPng(
        trace: InkTrace,
        color: Int,
        widthMm: Float,
        dpi: Int,
        cropToInk: Boolean = true,
        marginPx: Float = 4f,
        maxPixels: Long = HiResExport.DEFAULT_MAX_PIXELS,
    ): Pair<Bitmap, HiResExport.Size> {
        val bb = if (cropToInk) trace.bounds() else null
        // Example: ink x 10..110 with margin 4 gives bx 6 and bw 108. A null bounds uses the whole
        // trace.
        val bx = if (bb != null) bb[0] - marginPx else 0f
        val by = if (bb != null) bb[1] - marginPx else 0f
        val bw = if (bb != null) (bb[2] - bb[0] + 2f * marginPx) else trace.width.toFloat()
        val bh = if (bb != null) (bb[3] - bb[1] + 2f * marginPx) else trace.height.toFloat()
        // Each side is at least 1 px, so a degenerate bounds still yields a bitmap.
        val sz = HiResExport.outputSize(maxOf(1, ceil(bw).toInt()), maxOf(1, ceil(bh).toInt()),
            widthMm, dpi, maxPixels)
        val bmp = Bitmap.createBitmap(sz.width, sz.height, Bitmap.Config.ARGB_8888)
        // The height uses this same factor, so the artwork keeps its proportions.
        val scale = sz.width / bw
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Alpha in color is dropped; the fill is opaque and only anti-aliased edges are partly
            // transparent over the transparent new bitmap.
            this.color = Color.rgb((color shr 16) and 0xFF, (color shr 8) and 0xFF, color and 0xFF)
            style = Paint.Style.FILL
        }
        // emit scales first, then translates, so -bx*scale puts the margin corner at the origin.
        Canvas(bmp).drawPath(toPath(trace, scale, -bx * scale, -by * scale), paint)
        return bmp to sz
    }

    /** Escribe [bmp] a PNG con la resolución [dpi] incrustada vía [HiResExport.withPngDpi]. */
    fun writePng(bmp: Bitmap, dpi: Float, out: OutputStream) {
        // Encoded into memory first so the DPI data can be inserted before writing; PNG ignores
        // the quality value.
        val raw = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        out.write(HiResExport.withPngDpi(raw, dpi))
        out.flush()
    }
}
