package com.lanlenix.optihuella

import kotlin.math.abs
import kotlin.math.floor

/**
 * Continuous-field upscaler for the advanced recovery layers.
 *
 *  - Bicubic (Catmull–Rom) interpolation: separable, a=-0.5, weights evaluated
 *    per border-clamped tap.
 *  - Hard output-megapixel cap: requests that would exceed it step down
 *    automatically rather than risk OOM on large photos; exact 1:1 returns a
 *    copy of the source (never resampled).
 *  - Memory budget estimate so callers can refuse instead of crashing.
 *  - Parallel scheduler-agnostic row splitting.
 */
object FieldUpscaler {

    /** Single source of truth for the "don't OOM on huge photos" policy. */
    const val MAX_PIXELS = 4_194_304L

    /** Largest factor <= desired whose output still satisfies the cap. */
    fun safeFactor(w: Int, h: Int, desired: Int): Int {
        var f = desired.coerceAtLeast(1)
        // Uses long arithmetic so large factors cannot overflow. For example, 1024x1024 with
        // desired 3 needs 9.4 Mpx, so f steps down to 2, which is exactly the cap. If even f = 1
        // exceeds the cap, 1 is still returned.
        while (f > 1 && w.toLong() * f * h.toLong() * f > MAX_PIXELS) f--
        return f
    }

    /** Upscales a FIELD (float per pixel). factor 1 returns a copy of the source. */
    fun upscale(src: FloatArray, w: Int, h: Int, factor: Int, threads: Int = 0): FloatArray =
        resize(src, w, h, w * factor, h * factor, threads)

    /** Upscales a MASK by clamping bicubic output to [0,1] (no overshoot). */
    fun upscaleMask(mask: FloatArray, w: Int, h: Int, factor: Int, threads: Int = 0): FloatArray {
        val out = upscale(mask, w, h, factor, threads)
        // Catmull-Rom weights have negative lobes, so edges can overshoot past 0 and 1 without
        // this clamp.
        for (i in out.indices) out[i] = out[i].coerceIn(0f, 1f)
        return out
    }

    /** Upscales every continuous field of a Prepared at once. */
    fun upscale(p: FingerprintProcessor.Prepared, factor: Int, threads: Int = 0): FingerprintProcessor.Prepared {
        val f = safeFactor(p.w, p.h, factor)
        // Returns the same instance, not a copy, when no upscale is possible.
        if (f == 1) return p
        return FingerprintProcessor.Prepared(
            w = p.w * f,
            h = p.h * f,
            norm = upscale(p.norm, p.w, p.h, f, threads),
            mask = upscaleMask(p.mask, p.w, p.h, f, threads),
            quality = p.quality,
        )
    }

    /**
     * Bicubic (Catmull–Rom) resample to an EXACT (nw, nh). Every used tap
     * is in-bounds after border clamping.
     */
    fun resize(src: FloatArray, w: Int, h: Int, nw: Int, nh: Int, threads: Int = 0): FloatArray {
        require(src.size == w * h) { "tamaño de campo incorrecto" }
        require(nw > 0 && nh > 0) { "tamaño de salida inválido" }
        // This cap makes upscale throw for factors that safeFactor would have reduced.
        require(nw.toLong() * nh <= MAX_PIXELS) {
            "salida ${nw}x${nh} supera el límite seguro de $MAX_PIXELS píxeles"
        }
        return resizeUnchecked(src, w, h, nw, nh, threads)
    }

    /** Pure kernel for callers that already enforced their own bounds. */
    internal fun resizeUnchecked(
        src: FloatArray, w: Int, h: Int, nw: Int, nh: Int, threads: Int = 0,
    ): FloatArray {
        // threads = 0 or less means one worker per core.
        val th = if (threads > 0) threads else FieldOps.defaultThreads()
        if (nw == w && nh == h) return src.copyOf()
        val (ix, wx) = taps(w, nw)
        val (iy, wy) = taps(h, nh)

        // horizontal pass: (w, h) -> (nw, h)
        val tmp = FloatArray(nw * h)
        FieldOps.parallelFor(h, th, 16) { y0, y1 ->
            for (y in y0 until y1) {
                val row = y * w
                val out = y * nw
                for (x in 0 until nw) {
                    val t = x * 4
                    var acc = wx[t] * src[row + ix[t]]
                    acc += wx[t + 1] * src[row + ix[t + 1]]
                    acc += wx[t + 2] * src[row + ix[t + 2]]
                    acc += wx[t + 3] * src[row + ix[t + 3]]
                    tmp[out + x] = acc
                }
            }
        }
        // vertical pass: (nw, h) -> (nw, nh)
        val out = FloatArray(nw * nh)
        FieldOps.parallelFor(nh, th, 16) { y0, y1 ->
            for (y in y0 until y1) {
                val t = y * 4
                val r0 = iy[t] * nw; val r1 = iy[t + 1] * nw
                val r2 = iy[t + 2] * nw; val r3 = iy[t + 3] * nw
                val a = wy[t]; val b = wy[t + 1]; val c = wy[t + 2]; val d = wy[t + 3]
                val o = y * nw
                for (x in 0 until nw) {
                    out[o + x] = a * tmp[r0 + x] + b * tmp[r1 + x] + c * tmp[r2 + x] + d * tmp[r3 + x]
                }
            }
        }
        return out
    }

    /**
     * Per output coordinate: 4 clamped tap indices and Catmull–Rom weights
     * evaluated at the actual fractional distance.
     */
    private fun taps(n: Int, nn: Int): Pair<IntArray, FloatArray> {
        val idx = IntArray(nn * 4)
        val wts = FloatArray(nn * 4)
        val scale = n.toDouble() / nn
        for (o in 0 until nn) {
            // Aligns pixel centres. For example, 100 to 200 gives scale 0.5, and o = 0 maps to
            // -0.25, so i0 = -1, f = 0.75 and the clamped taps are 0, 0, 0 and 1.
            val src = (o + 0.5) * scale - 0.5
            val i0 = floor(src).toInt()
            val f = src - i0
            val base = o * 4
            for (k in 0..3) {
                idx[base + k] = (i0 - 1 + k).coerceIn(0, n - 1)
                // When f = 0 the weights are 0, 1, 0 and 0, so the source sample is reproduced
                // exactly.
                wts[base + k] = keys(abs(f - (k - 1))).toFloat()
            }
        }
        return idx to wts
    }

    /** Keys cubic convolution kernel, a = -0.5. */
    private fun keys(t: Double): Double = when {
        // keys(0) = 1 and keys(1) = keys(2) = 0, which makes the kernel interpolate.
        t < 1.0 -> (1.5 * t - 2.5) * t * t + 1.0
        t < 2.0 -> ((-0.5 * t + 2.5) * t - 4.0) * t + 2.0
        else -> 0.0
    }

    /** Memory a factorxfactor Prepared copy would need (norm + mask floats). */
    fun bytesFor(w: Int, h: Int, factor: Int): Long =
        w.toLong() * factor * h.toLong() * factor * 2L * Float.SIZE_BYTES
}
