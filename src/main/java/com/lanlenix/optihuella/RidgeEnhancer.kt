package com.lanlenix.optihuella

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Realce direccional de crestas (filtro de Gabor orientado por píxel).
 *
 * Gradientes del campo preparado -> orientación suavizada (phase = dirección de la cresta) y
 * coherencia -> por bloque, periodo de la "x-signature" -> periodo de cada píxel interpolado entre
 * bloques -> núcleo de un banco (32 orientaciones x periodos en pasos de 1.04) -> convolución
 * sobre el campo con relleno reflejado. La respuesta se pondera por la confiabilidad.
 */
object RidgeEnhancer {

    /** [strength] escala la confiabilidad (0 = sin realce, 1 = normal). */
    class Params(val strength: Float = 1f)

    class Result(
        /** Respuesta realzada ya multiplicada por [reliability]. */
        val field: FloatArray,
        /** 0..1 por píxel. */
        val reliability: FloatArray,
        /** Mediana de los periodos medidos (px); NaN si no se midió ninguno. */
        val globalPeriod: Float,
        /** Bloques con periodo / bloques dentro de la máscara. */
        val validBlockFraction: Float,
    )

    /** Núcleo disperso: desplazamientos en el campo con relleno (dy * padW + dx) y sus pesos. */
    class Kernel(val off: IntArray, val wt: FloatArray)

    // Ridge periods in px of the prepared field (at most 1000 px on its long side), as in PatternClassifier.
    private const val P_LO = 5f
    private const val P_HI = 25f
    private const val BLOCK = 16
    private const val TENSOR_RADIUS = 5
    private const val TENSOR_PASSES = 3
    private const val HALF_WIN = 8
    // Envelope sigmas as a fraction of the period: across and along the ridges.
    private const val SIGMA_ACROSS = 0.5f
    private const val SIGMA_ALONG = 0.6f
    // Taps kept up to this many sigmas of the elliptical envelope.
    private const val SUPPORT = 2.8f

    fun enhanceDetailed(norm: FloatArray, mask: FloatArray, w: Int, h: Int, params: Params): Result {
        val n = w * h
        val threads = FieldOps.defaultThreads()

        // Orientation field from the smoothed structure tensor.
        val gx = FloatArray(n); val gy = FloatArray(n)
        FieldOps.parallelFor(h, threads, 32, GradientTask(w, h, gx, norm, gy))
        val gxx = FieldOps.boxBlur(FloatArray(n) { gx[it] * gx[it] }, w, h, TENSOR_RADIUS, TENSOR_PASSES, threads)
        val gyy = FieldOps.boxBlur(FloatArray(n) { gy[it] * gy[it] }, w, h, TENSOR_RADIUS, TENSOR_PASSES, threads)
        val gxy = FieldOps.boxBlur(FloatArray(n) { gx[it] * gy[it] }, w, h, TENSOR_RADIUS, TENSOR_PASSES, threads)
        val phase = FloatArray(n); val coherence = FloatArray(n)
        FieldOps.parallelFor(h, threads, 32) { y0, y1 ->
            for (i in y0 * w until y1 * w) {
                val a = gxx[i] - gyy[i]; val b = 2f * gxy[i]
                // The tensor's main axis is the gradient direction; the ridge runs at a right angle to it.
                var ph = 0.5 * atan2(b.toDouble(), a.toDouble()) + PI / 2
                if (ph > PI / 2) ph -= PI
                phase[i] = ph.toFloat()
                val tr = gxx[i] + gyy[i]
                coherence[i] = if (tr > 1e-9f) sqrt(a * a + b * b) / tr else 0f
            }
        }

        // Block periods.
        val blocksX = (w + BLOCK - 1) / BLOCK; val blocksY = (h + BLOCK - 1) / BLOCK
        val nb = blocksX * blocksY
        val blockInside = BooleanArray(nb)
        val blockPeriod = FloatArray(nb); val blockQuality = FloatArray(nb)
        val sigLen = ceil(3.2f * P_HI).toInt()
        FieldOps.parallelFor(nb, threads, 8, BlockSignatureTask(blocksX, BLOCK, w, h, mask, blockInside,
            coherence, norm, phase, sigLen, HALF_WIN, P_LO, P_HI, blockPeriod, blockQuality))
        val inside = blockInside.count { it }
        val measured = blockPeriod.count { it > 0f }
        val validFraction = if (inside > 0) measured.toFloat() / inside else 0f
        if (measured == 0) return Result(FloatArray(n), FloatArray(n), Float.NaN, validFraction)
        val globalPeriod = blockPeriod.filter { it > 0f }.sorted().let { s -> s[(s.size - 1) / 2] }

        // Missing blocks take the mean of their measured (or already filled) neighbours, a ring per
        // pass; what stays empty takes the global period.
        var cur = blockPeriod.copyOf()
        repeat(4) {
            val next = cur.copyOf()
            for (by in 0 until blocksY) for (bx in 0 until blocksX) {
                val b = by * blocksX + bx
                if (cur[b] > 0f) continue
                var s = 0f; var c = 0
                for (dy in -1..1) for (dx in -1..1) {
                    val x = bx + dx; val y = by + dy
                    if (x < 0 || y < 0 || x >= blocksX || y >= blocksY) continue
                    val v = cur[y * blocksX + x]
                    if (v > 0f) { s += v; c++ }
                }
                if (c > 0) next[b] = s / c
            }
            cur = next
        }
        for (b in 0 until nb) if (cur[b] <= 0f) cur[b] = globalPeriod
        val filledPeriod = cur

        // Reliability: local coherence, quality of the nearby measured blocks, mask.
        val strength = params.strength
        val reliability = FloatArray(n)
        val halfBlock = (BLOCK - 1) / 2f
        FieldOps.parallelFor(h, threads, 16) { y0, y1 ->
            for (y in y0 until y1) {
                val qy = ((y - halfBlock) / BLOCK).coerceIn(0f, (blocksY - 1).toFloat())
                for (x in 0 until w) {
                    val p = y * w + x
                    if (mask[p] <= 0f) continue
                    val qx = ((x - halfBlock) / BLOCK).coerceIn(0f, (blocksX - 1).toFloat())
                    val q = FieldOps.bilinear(blockQuality, blocksX, blocksY, qx, qy)
                    reliability[p] = (strength * mask[p] * FieldOps.smoothstep(0.05f, 0.30f, coherence[p]) *
                        FieldOps.smoothstep(0.10f, 0.30f, q)).coerceIn(0f, 1f)
                }
            }
        }

        // Kernel id per pixel, then only the kernels in use.
        val periodBins = (ln((P_HI / P_LO).toDouble()) / ln(1.04)).toInt() + 1
        val kernelIndex = IntArray(n)
        FieldOps.parallelFor(h, threads, 16, KernelIndexTask(halfBlock, BLOCK, blocksY, w, reliability,
            kernelIndex, blocksX, filledPeriod, P_LO, P_HI, periodBins, phase))
        val used = BooleanArray(32 * periodBins)
        for (k in kernelIndex) if (k >= 0) used[k] = true
        val usedList = used.indices.filter { used[it] }.toIntArray()
        val pad = radius(P_HI)
        val padW = w + 2 * pad; val padH = h + 2 * pad
        val kernelBank = arrayOfNulls<Kernel>(32 * periodBins)
        FieldOps.parallelFor(usedList.size, threads, 4, KernelBankTask(usedList, periodBins, P_LO, kernelBank, padW))

        // Reflect-padded copy of the field, convolved with each pixel's kernel.
        val reflectX = IntArray(padW) { reflect(it - pad, w) }
        val padded = FloatArray(padW * padH)
        FillPaddedTask(padH, threads, pad, h, w, padW, padded, reflectX).invoke(norm)
        val response = FloatArray(n)
        ConvolveTask(h, threads, w, kernelIndex, kernelBank, pad, padW, padded, response).invoke()
        val field = FloatArray(n) { response[it] * reliability[it] }
        return Result(field, reliability, globalPeriod, validFraction)
    }

    /**
     * Periodo de la "x-signature" en (cx, cy): [sigLen] muestras a través de las crestas, cada una
     * promediada a lo largo de la cresta en ±[halfWin] px. Distancia media entre picos
     * consecutivos; NaN con menos de 3 picos o fuera de [pLo, pHi].
     */
    fun signaturePeriod(prepared: FloatArray, w: Int, h: Int, cx: Int, cy: Int, phase: Float, sigLen: Int,
                        halfWin: Int, pLo: Float, pHi: Float): Float {
        val ax = cos(phase); val ay = sin(phase)   // along the ridge
        val nx = -ay; val ny = ax                  // across
        val raw = FloatArray(sigLen)
        val c0 = (sigLen - 1) / 2f
        for (k in 0 until sigLen) {
            val t = k - c0
            val bx = cx + t * nx; val by = cy + t * ny
            var s = 0f
            for (j in -halfWin..halfWin) s += FieldOps.bilinear(prepared, w, h, bx + j * ax, by + j * ay)
            raw[k] = s / (2 * halfWin + 1)
        }
        // Light [1 2 1] smoothing, then peaks above the mean with a parabolic sub-sample fit.
        val sig = FloatArray(sigLen) {
            val l = raw[(it - 1).coerceAtLeast(0)]; val r = raw[(it + 1).coerceAtMost(sigLen - 1)]
            (l + 2f * raw[it] + r) / 4f
        }
        val mean = sig.average().toFloat()
        var first = Float.NaN; var last = Float.NaN; var peaks = 0
        for (k in 1 until sigLen - 1) {
            val a = sig[k - 1]; val b = sig[k]; val c = sig[k + 1]
            if (b > a && b >= c && b > mean) {
                val den = a - 2f * b + c
                val pos = k + if (den < 0f) (0.5f * (a - c) / den).coerceIn(-0.5f, 0.5f) else 0f
                if (peaks == 0) first = pos
                last = pos; peaks++
            }
        }
        if (peaks < 3) return Float.NaN
        val period = (last - first) / (peaks - 1)
        return if (period < pLo || period > pHi) Float.NaN else period
    }

    /**
     * Gabor par (coseno) de media cero, oscilando a través de crestas de dirección [angle] y
     * periodo [period]; ganancia 1 para esa onda. Con periodos largos las tomas se espacian para
     * acotar su número.
     */
    fun buildKernel(angle: Double, period: Float, padW: Int): Kernel {
        val r = radius(period)
        val step = maxOf(1, (period / 4.5f).toInt())
        val ax = cos(angle).toFloat(); val ay = sin(angle).toFloat()
        val su = SIGMA_ACROSS * period; val sv = SIGMA_ALONG * period
        val offs = ArrayList<Int>(); val env = ArrayList<Float>(); val osc = ArrayList<Float>()
        var dy = -(r / step) * step
        while (dy <= r) {
            var dx = -(r / step) * step
            while (dx <= r) {
                val v = dx * ax + dy * ay; val u = -dx * ay + dy * ax
                val e = (u / su) * (u / su) + (v / sv) * (v / sv)
                if (e <= SUPPORT * SUPPORT) {
                    offs.add(dy * padW + dx)
                    env.add(exp(-0.5f * e))
                    osc.add(cos(2f * PI.toFloat() * u / period))
                }
                dx += step
            }
            dy += step
        }
        val m = offs.size
        // Zero mean: remove the DC share in proportion to the envelope.
        var sw = 0f; var se = 0f
        for (i in 0 until m) { sw += env[i] * osc[i]; se += env[i] }
        val wt = FloatArray(m) { env[it] * osc[it] - env[it] * (sw / se) }
        var gain = 0f
        for (i in 0 until m) gain += wt[i] * osc[i]
        if (gain > 1e-6f) for (i in 0 until m) wt[i] /= gain
        return Kernel(offs.toIntArray(), wt)
    }

    /** Índice reflejado (sin repetir el borde) dentro de 0 until [n]. */
    fun reflect(i: Int, n: Int): Int {
        if (n <= 1) return 0
        val m = 2 * (n - 1)
        var k = i % m
        if (k < 0) k += m
        return if (k < n) k else m - k
    }

    private fun radius(period: Float): Int = ceil(SUPPORT * SIGMA_ALONG * period).toInt()
}
