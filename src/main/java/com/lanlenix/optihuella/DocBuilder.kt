/*
 * Builds multi-page PDFs from bitmaps and prepares those bitmaps with perspective straightening
 * and grayscale filters. imagesToPdf pulls each page from its loader one at a time, flattens
 * transparency, JPEG-encodes it at quality 0.85 and sizes the page to the image's aspect ratio.
 * warp maps four normalized corners onto an upright rectangle. filter either returns the input or
 * builds a new opaque gray bitmap. FILTER_DOCUMENT estimates a blurred local background with
 * dilate and then box, and divides each pixel by it.
 */
package com.lanlenix.optihuella

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import java.io.File
import java.io.FileOutputStream
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Builder de PDF con compresión JPEG por página (PDFBox), filtros
 * (Original / Documento adaptativo / Grises de alto contraste) y enderezado
 * de perspectiva por las 4 esquinas, con Android puro.
 */
object DocBuilder {

    const val FILTER_ORIGINAL = 0
    const val FILTER_DOCUMENT = 1
    const val FILTER_GRAY = 2

    private const val A4_W = 595f
    private const val A4_LANDSCAPE_W = 842f

    /** Genera un PDF a partir de bitmaps, una página por bitmap. */
    fun imagesToPdf(ctx: Context, pages: List<() -> Bitmap>, out: File) {
        PDFBoxResourceLoader.init(ctx.applicationContext)
        PDDocument().use { doc ->
            for (pageLoader in pages) {
                // Each loader runs only when its page is reached, and the bitmap is recycled after
                // drawing, so only one page bitmap is held at a time.
                val raw = pageLoader()
                val landscape = raw.width > raw.height
                val pw = if (landscape) A4_LANDSCAPE_W else A4_W
                // Page height keeps the image's aspect ratio, e.g. a 1000×2000 image gives a
                // 595×1190 page.
                val ph = pw * raw.height / raw.width
                val page = PDPage(PDRectangle(pw, ph))
                doc.addPage(page)
                val img = JPEGFactory.createFromImage(doc, opaque(raw), 0.85f)
                PDPageContentStream(doc, page).use { cs -> cs.drawImage(img, 0f, 0f, pw, ph) }
                raw.recycle()
            }
            // The PDF is written to a sibling .tmp file and then renamed onto out; if the rename
            // fails, out is deleted and the rename is tried again.
            val tmp = File(out.path + ".tmp")
            FileOutputStream(tmp).use { doc.save(it) }
            if (!tmp.renameTo(out)) { out.delete(); tmp.renameTo(out) }
        }
    }

    /**
     * JPEG has no alpha channel, so a bitmap with alpha is drawn onto a new white bitmap first.
     */
    private fun opaque(b: Bitmap): Bitmap {
        if (!b.hasAlpha()) return b
        val o = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(o); c.drawColor(Color.WHITE); c.drawBitmap(b, 0f, 0f, null)
        return o
    }

    // ── Perspectiva: 4 esquinas normalizadas (TL,TR,BR,BL) → rectángulo enderezado ──
    fun warp(src: Bitmap, quad: FloatArray, maxSide: Int = 2200): Bitmap {
        // quad holds x,y pairs in the order TL, TR, BR, BL as fractions of the source size; this
        // step converts them to pixels.
        val px = FloatArray(8) {
            if (it % 2 == 0) quad[it] * src.width else quad[it] * src.height
        }
        fun d(p: Int, q: Int) =
            hypot(px[p * 2] - px[q * 2], px[p * 2 + 1] - px[q * 2 + 1])
        // Output width averages the top and bottom edges; height averages the left and right
        // edges.
        val outW = (d(0, 1) + d(3, 2)) / 2f
        val outH = (d(0, 3) + d(1, 2)) / 2f
        // Shrinks only, never enlarges: for 3000×2000 and maxSide 2200, scale is about 0.733,
        // giving 2200×1467.
        val scale = minOf(1f, maxSide / maxOf(outW, outH))
        val sw = outW * scale
        val sh = outH * scale
        val wI = sw.roundToInt().coerceAtLeast(1)
        val hI = sh.roundToInt().coerceAtLeast(1)
        val m = Matrix()
        // Maps the four source corners onto the rectangle's corners in the same clockwise order.
        m.setPolyToPoly(
            px, 0,
            floatArrayOf(0f, 0f, sw, 0f, sw, sh, 0f, sh), 0, 4
        )
        val dst = Bitmap.createBitmap(wI, hI, Bitmap.Config.ARGB_8888)
        val c = Canvas(dst); c.drawColor(Color.WHITE)
        c.drawBitmap(src, m, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return dst
    }

    // ── Filtros: documento adaptativo y grises de alto contraste ──
    fun filter(src: Bitmap, mode: Int): Bitmap {
        if (mode == FILTER_ORIGINAL) return src
        val w = src.width; val h = src.height; val n = w * h
        val px = IntArray(n).also { src.getPixels(it, 0, w, 0, 0, w, h) }
        // Luma uses the 0.299/0.587/0.114 weights.
        val lum = FloatArray(n) { i ->
            val c = px[i]
            0.299f * ((c shr 16) and 0xFF) + 0.587f * ((c shr 8) and 0xFF) + 0.114f * (c and 0xFF)
        }
        if (mode == FILTER_DOCUMENT) {
            // Fondo estimado sobre una copia reducida (dilatación + desenfoque de caja);
            // cada píxel se normaliza por su fondo local.
            val s = 4
            val ws = maxOf(1, w / s); val hs = maxOf(1, h / s)
            val small = Bitmap.createScaledBitmap(src, ws, hs, true)
            val sP = IntArray(ws * hs); small.getPixels(sP, 0, ws, 0, 0, ws, hs)
            val sL = FloatArray(ws * hs) { i ->
                val c = sP[i]
                0.299f * ((c shr 16) and 0xFF) + 0.587f * ((c shr 8) and 0xFF) + 0.114f * (c and 0xFF)
            }
            // Radius scales with the reduced image but is at least 4. Dilating with half of it
            // removes thin dark strokes before the blur.
            val rad = maxOf(4, minOf(ws, hs) / 16)
            val bg = box(dilate(sL, ws, hs, rad / 2), ws, hs, rad)
            for (Y in 0 until h) {
                val by = minOf(hs - 1, Y * hs / h)
                for (X in 0 until w) {
                    val bx = minOf(ws - 1, X * ws / w)
                    // The background is sampled by nearest cell. A floor of 1 avoids dividing by
                    // zero on black areas.
                    val pb = maxOf(1f, bg[by * ws + bx])
                    // Maps a lum/background ratio of 0.5..0.92 onto 0..1. A ratio of 1 gives
                    // white, and 0.7 gives about 121.
                    var v = ((lum[Y * w + X] / pb) - 0.5f) / 0.42f
                    v = v.coerceIn(0f, 1f)
                    val g = (v * 255f).roundToInt()
                    px[Y * w + X] = (0xFF shl 24) or (g shl 16) or (g shl 8) or g
                }
            }
        } else {
            val gain = 1.25f; val off = 138f
            for (i in 0 until n) {
                // Midtones are brightened and the contrast is stretched: lum 128 becomes 138, and
                // lum 0 clips to 0.
                val v = ((lum[i] - 128f) * gain + off).roundToInt().coerceIn(0, 255)
                px[i] = (0xFF shl 24) or (v shl 16) or (v shl 8) or v
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    /**
     * Separable max filter, rows first and then columns, over a window of 2r+1 clipped at the
     * borders. Starting at 0 works because luma is never negative.
     */
    internal fun dilate(a: FloatArray, w: Int, h: Int, r: Int): FloatArray {
        val t = FloatArray(w * h); val o = FloatArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            var m = 0f
            for (k in maxOf(0, x - r)..minOf(w - 1, x + r)) m = maxOf(m, a[y * w + k])
            t[y * w + x] = m
        }
        for (y in 0 until h) for (x in 0 until w) {
            var m = 0f
            for (k in maxOf(0, y - r)..minOf(h - 1, y + r)) m = maxOf(m, t[k * w + x])
            o[y * w + x] = m
        }
        return o
    }

    /**
     * Separable moving average with replicated edges. The divisor is always 2r+1 because clamped
     * samples are counted more than once.
     */
    internal fun box(a: FloatArray, w: Int, h: Int, r: Int): FloatArray {
        val t = FloatArray(w * h); val o = FloatArray(w * h)
        var sum: Float
        val d = (2 * r + 1).toFloat()
        for (y in 0 until h) {
            sum = 0f; for (x in -r..r) sum += a[y * w + x.coerceIn(0, w - 1)]
            for (x in 0 until w) {
                t[y * w + x] = sum / d
                // Slides the window by adding the sample entering at x+r+1 and removing the one
                // leaving at x−r.
                sum += a[y * w + minOf(w - 1, x + r + 1)] - a[y * w + maxOf(0, x - r)]
            }
        }
        for (x in 0 until w) {
            sum = 0f; for (y in -r..r) sum += t[y.coerceIn(0, h - 1) * w + x]
            for (y in 0 until h) {
                o[y * w + x] = sum / d
                sum += t[minOf(h - 1, y + r + 1) * w + x] - t[maxOf(0, y - r) * w + x]
            }
        }
        return o
    }
}
