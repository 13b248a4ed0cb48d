package com.lanlenix.optihuella

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Extracción local (sin red) de una firma manuscrita a transparente.
 *  El fondo se estima a 1/4 de resolución (dilatación + media) y se remuestrea
 *  bilinealmente; la máscara de la firma sale del cociente luma / fondo. */
object SignatureExtractor {

    enum class Ink { ORIGINAL, BLACK, BLUE }

    class Prepared(
        val w: Int,
        val h: Int,
        val px: IntArray,
        val ratio: FloatArray,    // canal luma / fondo  (~1 fondo, <1 tinta)
        val bgNorm: FloatArray    // fondo sintético en luma (mínimo 1)
    )

    /** Reduce la imagen a maxSide como máximo por lado y calcula fondo y cociente por píxel. */
    fun prepare(src: Bitmap, maxSide: Int = 2000): Prepared {
        /**
         * Never upscales: 4000×3000 with maxSide 2000 gives 0.5, i.e. 2000×1500.
         */
        val scale = min(1f, maxSide.toFloat() / max(src.width, src.height))
        val bmp = if (scale < 1f) {
            Bitmap.createScaledBitmap(src, (src.width * scale).roundToInt(), (src.height * scale).roundToInt(), true)
        } else {
            src
        }
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)

        // fondo sintético: reducción filtrada a 1/4, luma, dilatación seguida de media
        // y remuestreo bilineal centrado a resolución completa, con mínimo 1.
        val rw = max(1, w / 4); val rh = max(1, h / 4)
        val small = Bitmap.createScaledBitmap(bmp, rw, rh, true)
        val dsz = rw * rh
        val dpx = IntArray(dsz)
        small.getPixels(dpx, 0, rw, 0, 0, rw, rh)
        val dlum = FloatArray(dsz) { luma(dpx[it]) }
        /**
         * kb is at least 4; a 500×500 reduced image gives kb=41 and a dilation radius of 20.
         */
        val kb = max(4, min(rw, rh) / 12)
        val bgSmall = DocBuilder.box(DocBuilder.dilate(dlum, rw, rh, max(1, kb / 2)), rw, rh, kb)

        val bgNorm = FloatArray(px.size)
        val ratio = FloatArray(px.size)
        for (y in 0 until h) {
            // Centre-aligned mapping from full-size to reduced pixels. With h=8 and rh=2, y=3
            // gives 0.5, halfway between the two reduced rows, and y=0 gives -0.25, which is
            // clamped to row 0.
            val syc = (y + 0.5f) * rh / h - 0.5f
            // fy comes from the clamped coordinate and y1 repeats the last row, so edge pixels
            // take the edge value.
            val y0 = syc.coerceIn(0f, rh - 1f).toInt(); val y1 = min(rh - 1, y0 + 1); val fy = syc.coerceIn(0f, rh - 1f) - y0
            for (x in 0 until w) {
                val sxc = (x + 0.5f) * rw / w - 0.5f
                val x0 = sxc.coerceIn(0f, rw - 1f).toInt(); val x1 = min(rw - 1, x0 + 1); val fx = sxc.coerceIn(0f, rw - 1f) - x0
                fun at(vals: FloatArray): Float {
                    val top = vals[y0 * rw + x0] * (1 - fx) + vals[y0 * rw + x1] * fx
                    val bot = vals[y1 * rw + x0] * (1 - fx) + vals[y1 * rw + x1] * fx
                    return top * (1 - fy) + bot * fy
                }
                val i = y * w + x
                // A black background would otherwise divide by zero.
                val bg = max(1f, at(bgSmall)) // mínimo 1 para evitar ratios infinitos
                bgNorm[i] = bg; ratio[i] = luma(px[i]) / bg
            }
        }

        return Prepared(w, h, px, ratio, bgNorm)
    }

    /** alpha = smoothstep(T1, T1-0.22, ratio) con T1 = 0.8 + 0.12·sens, limpiado 0.15 y
     *  reescalado. Devuelve el recorte de la firma con un margen del 3 %, o null si no hay trazo. */
    fun render(p: Prepared, sensitivity: Float, ink: Ink): Bitmap? {
        val n = p.w * p.h
        val t1 = SIG_T1 + SIG_CURVE * sensitivity
        val t0 = t1 - SIG_T0_SPAN
        val alpha = FloatArray(n)
        var minX = p.w; var maxX = -1; var minY = p.h; var maxY = -1
        for (i in 0 until n) {
            val a = ((t1 - p.ratio[i]) / (t1 - t0)).coerceIn(0f, 1f)
            // Smoothstep values below 0.15 become 0 and the rest is stretched back to 0..1. With
            // sensitivity 0, t1=0.8 and t0=0.58, so ratio 0.69 gives a=0.5 and v≈0.41.
            val v = (a * a * (3 - 2 * a) - 0.15f) / 0.85f
            alpha[i] = v.coerceIn(0f, 1f)
            // Only pixels above 0.35 set the crop box; fainter alpha inside the margin is still
            // drawn.
            if (alpha[i] > 0.35f) {
                val x = i % p.w; val y = i / p.w
                if (x < minX) minX = x; if (x > maxX) maxX = x
                if (y < minY) minY = y; if (y > maxY) maxY = y
            }
        }
        if (maxX < 0) return null

        val rgb = when (ink) {
            Ink.BLACK -> Color.rgb(12, 12, 16)
            Ink.BLUE -> Color.rgb(26, 58, 143)
            Ink.ORIGINAL -> penColor(p, alpha)
        } and 0xFFFFFF

        // This is 3% of the longer side, e.g. 60 px at 2000, clipped to the image.
        val margin = (maxOf(p.w, p.h) * 0.03f).toInt()
        val x0 = max(0, minX - margin); val y0 = max(0, minY - margin)
        val x1 = min(p.w - 1, maxX + margin); val y1 = min(p.h - 1, maxY + margin)
        val ow = x1 - x0 + 1; val oh = y1 - y0 + 1
        val out = IntArray(ow * oh)
        for (y in 0 until oh) for (x in 0 until ow) {
            val a = (alpha[(y + y0) * p.w + (x + x0)] * 255f).roundToInt()
            out[y * ow + x] = (a shl 24) or rgb
        }
        return Bitmap.createBitmap(out, ow, oh, Bitmap.Config.ARGB_8888)
    }

    /** Color del trazo 'original': mediana del RGB, normalizado por el fondo, sobre los
     *  píxeles de trazo claros (alfa > 0.85), oscurecida después. Con menos de 30 muestras
     *  se usa el negro de tinta. */
    private fun penColor(p: Prepared, alpha: FloatArray): Int {
        val rs = ArrayList<Int>(); val gs = ArrayList<Int>(); val bs = ArrayList<Int>()
        // Integer division means images under 800,000 pixels are scanned in full; 4,000,000 pixels
        // gives every 10th.
        val step = max(1, alpha.size / 400_000)   // submuestreo para no listar millones
        var i = 0
        while (i < alpha.size) {
            if (alpha[i] > 0.85f) {
                val c = p.px[i]; val bg = p.bgNorm[i]
                // Scales so that the local background maps to about 255. bg is at least 1, so this
                // stays finite.
                val gain = 255f / bg                       // normaliza el RGB por el fondo
                rs += (((c shr 16) and 0xFF) * gain).roundToInt().coerceIn(0, 255)
                gs += (((c shr 8) and 0xFF) * gain).roundToInt().coerceIn(0, 255)
                bs += ((c and 0xFF) * gain).roundToInt().coerceIn(0, 255)
            }
            i += step
        }
        if (rs.size < 30) return Color.rgb(12, 12, 16)
        rs.sort(); gs.sort(); bs.sort()
        // Each channel's median is taken separately, so the result may match no sampled pixel.
        val r = rs[rs.size / 2]; val g = gs[gs.size / 2]; val b = bs[bs.size / 2]
        // oscurece cada canal
        val f = 0.72f
        fun dk(v: Int) = (v * f).roundToInt().coerceIn(0, 255)
        return Color.rgb(dk(r), dk(g), dk(b))
    }

    internal const val SIG_CURVE = 0.12f
    internal const val SIG_T1 = 0.80f
    internal const val SIG_T0_SPAN = 0.22f

    private fun luma(c: Int): Float =
        0.299f * ((c shr 16) and 0xFF) + 0.587f * ((c shr 8) and 0xFF) + 0.114f * (c and 0xFF)
}
