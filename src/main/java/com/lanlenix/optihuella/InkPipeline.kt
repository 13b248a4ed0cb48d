package com.lanlenix.optihuella

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Utilidades de la composición: realce direccional ([RidgeEnhancer]), comprobación de núcleo y
 * recorte de una ventana centrada.
 */
object InkPipeline {

    /** Fracción mínima de bloques válidos del ridge-field; por debajo, [enhance] devuelve null. */
    const val MIN_VALID_BLOCK_FRACTION = 0.15f

    class Enhanced(val prepared: FingerprintProcessor.Prepared, val period: Float,
        val validFraction: Float, val ms: Long)

    /** prepared.norm = campo realzado mezclado por confiabilidad con el original: cierra micro-gaps, preserva minucias. */
    fun enhance(p: FingerprintProcessor.Prepared, strength: Float = 1f): Enhanced? {
        val time = System.nanoTime()
        val r = RidgeEnhancer.enhanceDetailed(p.norm, p.mask, p.w, p.h,
            RidgeEnhancer.Params(strength = strength))
        /**
         * No measurable ridge period, or under 15% valid blocks, yields null.
         */
        if (r.globalPeriod.isNaN() || r.validBlockFraction < MIN_VALID_BLOCK_FRACTION) return null

        val n = p.w * p.h
        /**
         * Both levels come only from reliable pixels; scale brings the raw image to the enhanced
         * field's amplitude, and is 1 if either is near zero.
         */
        val thrEnh = p95Abs(r.field, r.reliability)
        val thrRaw = p95Abs(p.norm, r.reliability)
        val scale = if (thrRaw > 1e-6f && thrEnh > 1e-6f) (thrEnh / thrRaw) else 1f
        val out = FloatArray(n)
        for (i in 0 until n) {
            // Clamped so odd reliability values never flip or overweight the raw term.
            val rl = r.reliability[i].coerceIn(0f, 1f)
            // Example: rl 0.25, field 0.2, norm 0.5, scale 2 gives 0.2 + 0.75 * 1.0 = 0.95; rl 1
            // keeps only the enhanced field.
            out[i] = r.field[i] + (1f - rl) * p.norm[i] * scale
        }
        val ms = (System.nanoTime() - time) / 1_000_000
        /**
         * Mask and quality pass through unchanged.
         */
        return Enhanced(FingerprintProcessor.Prepared(p.w, p.h, out, p.mask, p.quality),
            r.globalPeriod, r.validBlockFraction, ms)
    }

    /** true si la clase está determinada y el centro es un núcleo o el punto medio entre núcleos. */
    fun hasCore(r: PatternClassifier.Resultado?): Boolean = r != null && r.clase !=
                PatternClassifier.Clase.NO_DETERMINADO &&
        (r.tipoCentro == PatternClassifier.TipoCentro.NUCLEO ||
         r.tipoCentro == PatternClassifier.TipoCentro.PUNTO_MEDIO_NUCLEOS)
    fun centeredRect(w: Int, h: Int, cx: Float, cy: Float, frac: Float = 0.86f): IntArray {
        // At least 8 px but never wider than the image; w 500 gives 430.
        val wc = maxOf(8, (w * frac).roundToInt()).coerceAtMost(w)
        val hc = maxOf(8, (h * frac).roundToInt()).coerceAtMost(h)
        // Clamped so an off-centre point shifts the window rather than shrinking it.
        val x0 = (cx - wc / 2f).roundToInt().coerceIn(0, w - wc)
        val y0 = (cy - hc / 2f).roundToInt().coerceIn(0, h - hc)
        return intArrayOf(x0, y0, x0 + wc, y0 + hc)
    }

    /**
     * Recorte por bbox SIN redimensionar, con viñeta suave opcional sobre la máscara.
     */
    fun crop(p: FingerprintProcessor.Prepared, rect: IntArray, vignette: Boolean = true): FingerprintProcessor.Prepared {
        // rect is [x0, y0, x1, y1] with x1 and y1 exclusive.
        val (x0, y0, x1, y1) = rect.toList()
        val w = x1 - x0; val h = y1 - y0
        require(w > 0 && h > 0 && x0 >= 0 && y0 >= 0 && x1 <= p.w && y1 <= p.h) { "recorte fuera de la imagen" }
        val n = w * h
        val nrm = FloatArray(n); val msk = FloatArray(n)
        for (y in 0 until h) {
            val srcOff0 = (y0 + y) * p.w + x0
            // Copied row by row because the source stride is p.w, not w.
            System.arraycopy(p.norm, srcOff0, nrm, y * w, w)
            System.arraycopy(p.mask, srcOff0, msk, y * w, w)
        }
        if (vignette) {
            val ccx = w / 2f; val ccy = h / 2f
            for (y in 0 until h) {
                val dy = (y + 0.5f - ccy) / ccy
                for (x in 0 until w) {
                    // dx and dy run about -1..1 at pixel centres, so t is the squared elliptical
                    // radius.
                    val dx = (x + 0.5f - ccx) / ccx
                    val t = dx * dx + dy * dy
                    // The mask is kept up to t = 0.78 (about 0.88 of the half-size), fades to zero
                    // at t = 1, and corners become zero.
                    msk[y * w + x] *= smoothstep(1f, 0.78f, t)   // 1 al centro → 0 hacia el borde
                }
            }
        }
        return FingerprintProcessor.Prepared(w, h, nrm, msk, p.quality)
    }

    /**
     * With e0 > e1, as in crop, the curve falls from 1 to 0.
     */
    private fun smoothstep(e0: Float, e1: Float, x: Float): Float {
        val t = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f); return t * t * (3 - 2 * t)
    }

    /** Percentil 95 de |a| sobre una muestra de pixeles con confiabilidad > 0.5 (0 si hay muy pocos). */
    private fun p95Abs(a: FloatArray, rel: FloatArray): Float {
        // The stride keeps about 40,000 samples: 1,000,000 px gives step 25. rel must be at least
        // as long as a.
        val st = maxOf(1, a.size / 40_000); val v = ArrayList<Float>()
        var i = 0; while (i < a.size) { if (rel[i] > 0.5f) v.add(abs(a[i])); i += st }
        // Under 20 reliable samples returns 0, which enhance treats as no rescaling.
        if (v.size < 20) return 0f; v.sort()
        return v[minOf(v.size - 1, (v.size * 0.95f).toInt())]
    }
}
