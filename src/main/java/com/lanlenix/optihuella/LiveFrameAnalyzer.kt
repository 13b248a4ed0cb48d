/*
 * Box-averages the luma inside the capture oval's padded bounds onto a small work grid, runs a
 * RidgeField over that grid, and reduces it to FrameMetrics: coverage, contrast, coherence,
 * brightness, saturation, centroid offset, frame-to-frame motion and a 0–100 capture score. Both
 * analyze overloads take the same path: bounds, then prepareWork, then fillAreaAverages, then
 * measure, which calls motion. The grid buffers and the RidgeField are kept between calls and
 * rebuilt only when the grid size changes. measure writes ovalD before motion reads it, and motion
 * compares each frame with the map kept from the previous call, so calls on one instance depend on
 * their order.
 */
package com.lanlenix.optihuella

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Live-only guidance metrics for the capture oval.
 */
class LiveFrameAnalyzer(private val workSide: Int = QualityThresholds.WORK_SIDE) {

    /**
     * Sized to the current work grid and null until the first prepareWork; measure's `field!!`
     * relies on prepareWork having run first.
     */
    private var field: RidgeField? = null
    private var work = FloatArray(0)
    private var sat = FloatArray(0)
    /**
     * Per-cell normalised squared distance from the oval centre, where values of 1 or less are
     * inside the oval; written by measure and read by motion.
     */
    private var ovalD = FloatArray(0)
    /**
     * Mean-normalised small map of the previous frame, with its packed size in prevKey, so the
     * next motion call can tell whether the two maps are comparable.
     */
    private var prevSmall: FloatArray? = null
    private var prevKey = 0L

    /**
     * After this, the next motion result is -1 because no previous map is held.
     */
    fun reset() {
        prevSmall = null
        prevKey = 0L
    }

    /**
     * Rows are addressed with rowStride, so a luma plane padded past width can be passed directly.
     */
    fun analyze(
        y: ByteArray, width: Int, height: Int, rowStride: Int = width,
        oval: OvalRegion
    ): FrameMetrics {
        val t0 = System.nanoTime()
        val b = oval.boundsPx(width, height, QualityThresholds.ROI_MARGIN)
        val (ww, wh) = prepareWork(b)
        fillAreaAverages(y, width, rowStride, height, b, ww, wh, work, sat)
        return measure(width, height, b, ww, wh, oval, t0)
    }

    /**
     * Float pixels are read with rows packed at exactly width values.
     */
    fun analyze(
        gray: FloatArray, width: Int, height: Int,
        oval: OvalRegion
    ): FrameMetrics {
        val t0 = System.nanoTime()
        val b = oval.boundsPx(width, height, QualityThresholds.ROI_MARGIN)
        val (ww, wh) = prepareWork(b)
        fillAreaAverages(gray, width, height, b, ww, wh, work, sat)
        return measure(width, height, b, ww, wh, oval, t0)
    }

    fun analyze(img: GrayImage, oval: OvalRegion) = analyze(img.pixels, img.width, img.height, oval)

    /**
     * Treats b as left, top, right, bottom. A change in grid size reallocates every per-cell
     * buffer and clears the motion history, so buffers and grid size always match.
     */
    private fun prepareWork(b: IntArray): Pair<Int, Int> {
        val (ww, wh) = VisionMath.fitSize(b[2] - b[0], b[3] - b[1], workSide)
        val cur = field
        if (cur == null || cur.w != ww || cur.h != wh) {
            field = RidgeField(ww, wh)
            val n = ww * wh
            work = FloatArray(n); sat = FloatArray(n); ovalD = FloatArray(n)
            reset()
        }
        return ww to wh
    }

    private fun measure(
        fw: Int, fh: Int, b: IntArray, ww: Int, wh: Int,
        oval: OvalRegion, t0: Long
    ): FrameMetrics {
        val q = QualityThresholds
        val f = field!!
        f.compute(work)

        // Maps the oval from normalised frame coordinates into grid-cell units. Example: frame
        // 1000 wide, bounds x 200..800, ww 150 gives sx = 4; cx 0.5 gives ox = (500 − 200) / 4 =
        // 75, and rx 0.25 gives orx = 250 / 4 = 62.5.
        val sx = (b[2] - b[0]).toFloat() / ww
        val sy = (b[3] - b[1]).toFloat() / wh
        val ox = (oval.cx * fw - b[0]) / sx
        val oy = (oval.cy * fh - b[1]) / sy
        val orx = oval.rx * fw / sx
        val ory = oval.ry * fh / sy

        var darkC = 0
        var total = 0
        var inZone = 0
        var sumRx = 0.0; var sumRy = 0.0; var sumGxx2 = 0.0
        var sumGs = 0.0; var sumCohZ = 0.0; var sumModZ = 0.0
        var sumBright = 0.0; var sumCoh = 0.0; var sumSat = 0.0
        for (yy in 0 until wh) {
            // The +0.5 samples each cell at its centre rather than its corner.
            val ny = (yy + 0.5f - oy) / ory
            for (xx in 0 until ww) {
                val nx = (xx + 0.5f - ox) / orx
                val d = nx * nx + ny * ny
                val i = yy * ww + xx
                ovalD[i] = d                              // cached for the motion samplers
                if (d > 1f) continue
                total++
                val bb = work[i]
                sumBright += bb
                if (bb < q.DARK_LEVEL) darkC++
                sumSat += sat[i]
                sumCoh += f.coherence[i]
                if (f.zone[i]) {
                    inZone++
                    sumRx += nx; sumRy += ny
                    sumGxx2 += (f.gx[i] * f.gx[i] + f.gy[i] * f.gy[i]).toDouble()
                    sumGs += f.gs[i]
                    sumCohZ += f.coherence[i]
                    sumModZ += f.modulation[i]
                }
            }
        }
        // This prevents division by zero when no cell falls inside the oval; every average then
        // comes out as 0.
        if (total == 0) total = 1

        val brightness = (sumBright / total).toFloat()
        val fingerFill = inZone.toFloat() / total

        val contrast: Float
        val cx: Float; val cy: Float; val meanCoh: Float; val meanMod: Float
        // The minimum of 20 ridge-zone cells keeps the centroid and the means from resting on a
        // handful of noisy cells.
        if (inZone >= 20) {
            // Contrast is the RMS gradient magnitude × 100 divided by the mean gs, with the
            // divisor floored at 1. Example: a mean squared gradient of 16 gives an RMS of 4, and
            // a mean gs of 50 gives a contrast of 8.
            contrast = (sqrt(sumGxx2 / inZone) * 100.0 /
                maxOf(1.0, sumGs / inZone)).toFloat()
            cx = (sumRx / inZone).toFloat(); cy = (sumRy / inZone).toFloat()
            meanCoh = (sumCohZ / inZone).toFloat()
            meanMod = (sumModZ / inZone).toFloat()
        } else {
            // Too few ridge-zone cells: measure the gradient over the whole oval instead.
            var sg2 = 0.0
            val n = ww * wh
            for (i in 0 until n) if (ovalD[i] <= 1f) sg2 += (f.gx[i] * f.gx[i] + f.gy[i] * f.gy[i]).toDouble()
            // The fallback divides by mean brightness instead of gs, so its scale can differ from
            // the zone-based value.
            contrast = (sqrt(sg2 / total) * 100.0 / maxOf(1.0, brightness.toDouble())).toFloat()
            // A zero offset means the centre term of the score applies no penalty in this case.
            cx = 0f; cy = 0f
            meanCoh = (sumCoh / total).toFloat()
            meanMod = 0f
        }
        val motion = motion(ww, wh)
        val satFrac = (sumSat / total).toFloat()

        // The score is the square root of a product of factors in 0..1, so any single factor at 0
        // (low coverage, too dark, burned out, off-centre) drives the score to 0. Brightness is
        // favoured between 25 and 60 and penalised from 220 to 252.
        val score = sqrt(
            smoothstepOf(q.SCORE_COVERAGE_LOW, q.SCORE_COVERAGE_GOOD, fingerFill) *
                smoothstepOf(q.SCORE_SHARP_LOW, q.SHARPNESS_GOOD, contrast) *
                smoothstepOf(q.SCORE_COHERENCE_LOW, q.SCORE_COHERENCE_GOOD, meanCoh) *
                VisionMath.smoothstep(25f, 60f, brightness) *
                (1f - VisionMath.smoothstep(q.BURNED_MAX * 0.3f, q.SCORE_BURNED_BAD, satFrac)) *
                (1f - VisionMath.smoothstep(220f, 252f, brightness)) *
                (1f - VisionMath.smoothstep(q.SCORE_OFFSET_OK, q.SCORE_OFFSET_BAD, sqrt(cx * cx + cy * cy)))
        )
        // Example: a score of 0.734 gives 73.
        val captureScore = (score * 100f).roundToInt().coerceIn(0, 100)

        return FrameMetrics(
            contrast, brightness, satFrac, darkC.toFloat() / total,
            fingerFill, cx, cy, meanCoh, meanMod, motion, captureScore, ww, wh,
            (System.nanoTime() - t0) / 1_000_000f
        )
    }

    private fun smoothstepOf(edge0: Float, edge1: Float, x: Float) =
        VisionMath.smoothstep(edge0, edge1, x)

    /**
     * Returns -1 when no comparable previous map exists. Otherwise it returns the mean absolute
     * difference between the current and previous mean-normalised small maps, taken over cells
     * inside the oval.
     */
    private fun motion(ww: Int, wh: Int): Float {
        val (mw, mh) = VisionMath.fitSize(ww, wh, QualityThresholds.MOTION_SIDE)
        val small = FloatArray(mw * mh)
        // Box-average the luma grid into the small map.
        gridAreaAverage(work, ww, wh, small, mw, mh)
        // Normalise by the global mean so overall brightness changes don't count as motion.
        var sum = 0.0
        for (v in small) sum += v
        // The floor of 1 keeps near-black frames from inflating small differences through a tiny
        // divisor.
        val mean = maxOf(sum / small.size, 1.0)
        val inv = (1.0 / mean).toFloat()
        for (i in small.indices) small[i] = small[i] * inv

        // Oval distance map at the small size; only cells inside the oval are compared.
        val zs = FloatArray(mw * mh)
        // Averaging ovalD gives a cell-average distance, so a cell straddling the oval edge counts
        // as inside only if its average is 1 or less.
        gridAreaAverage(ovalD, ww, wh, zs, mw, mh)
        // The cached map is only comparable when the small map has the same size.
        val key = (mw.toLong() shl 32) or mh.toLong()

        val old = prevSmall
        val result: Float
        if (old == null || prevKey != key) {
            result = -1f
        } else {
            var diff = 0.0; var inZ = 0
            for (i in small.indices) {
                if (zs[i] <= 1f) { diff += abs(small[i] - old[i]); inZ++ }
            }
            // If no small cell lies inside the oval, the result is 0 rather than NaN.
            result = if (inZ > 0) (diff / inZ).toFloat() else 0f
        }
        // The map is stored even when the result was -1, so the next frame of the same size can be
        // compared.
        prevSmall = small
        prevKey = key
        return result
    }

    private fun fillAreaAverages(
        y: ByteArray, width: Int, rowStride: Int, height: Int, bounds: IntArray,
        ww: Int, wh: Int, dstLuma: FloatArray, dstSat: FloatArray?
    ) {
        val x0 = bounds[0]; val y0 = bounds[1]
        val boxW = bounds[2] - x0; val boxH = bounds[3] - y0
        // Splits boxW into ww near-equal windows. Example: boxW 10 and ww 4 give offsets [0,2),
        // [2,5), [5,7), [7,10). maxOf(a+1, b) keeps every window at least one pixel wide when ww
        // exceeds boxW.
        val xWindows = Array(ww) {
            val a = x0 + (it * boxW.toLong() / ww).toInt()
            val b = x0 + ((it + 1) * boxW.toLong() / ww).toInt()
            a to maxOf(a + 1, b)
        }
        for (gy in 0 until wh) {
            val ay = y0 + (gy * boxH.toLong() / wh).toInt()
            val by = y0 + ((gy + 1) * boxH.toLong() / wh).toInt()
            val yHi = maxOf(ay + 1, by)
            for (gx in 0 until ww) {
                val (ax, bx) = xWindows[gx]
                var sumL = 0f; var satCount = 0
                for (yy in ay until yHi) {
                    for (xx in ax until bx) {
                        // Masking with 0xFF reads the signed byte as unsigned luma from 0 to 255.
                        val lv = (y[yy * rowStride + xx].toInt() and 0xFF).toFloat()
                        sumL += lv
                        if (lv >= QualityThresholds.SATURATED_LEVEL) satCount++
                    }
                }
                // The area matches the widened windows, so the luma is a true mean even when
                // windows overlap.
                val area = ((yHi - ay) * (bx - ax)).toFloat()
                val idx = gy * ww + gx
                dstLuma[idx] = sumL / area
                // The saturation value is the fraction of the cell's pixels at or above
                // SATURATED_LEVEL, from 0 to 1.
                dstSat?.let { it[idx] = satCount / area }
            }
        }
    }

    private fun fillAreaAverages(
        gray: FloatArray, width: Int, height: Int, bounds: IntArray, ww: Int, wh: Int,
        dstGray: FloatArray, dstSat: FloatArray?
    ) {
        val x0 = bounds[0]; val y0 = bounds[1]
        val boxW = bounds[2] - x0; val boxH = bounds[3] - y0
        val xWindows = Array(ww) {
            val a = x0 + (it * boxW.toLong() / ww).toInt()
            val b = x0 + ((it + 1) * boxW.toLong() / ww).toInt()
            a to maxOf(a + 1, b)
        }
        for (gy in 0 until wh) {
            val ay = y0 + (gy * boxH.toLong() / wh).toInt()
            val by = y0 + ((gy + 1) * boxH.toLong() / wh).toInt()
            val yHi = maxOf(ay + 1, by)
            for (gx in 0 until ww) {
                val (ax, bx) = xWindows[gx]
                var sumL = 0f; var satCount = 0
                for (yy in ay until yHi) {
                    for (xx in ax until bx) {
                        val lv = gray[yy * width + xx]
                        sumL += lv
                        if (lv >= QualityThresholds.SATURATED_LEVEL) satCount++
                    }
                }
                val area = ((yHi - ay) * (bx - ax)).toFloat()
                val idx = gy * ww + gx
                dstGray[idx] = sumL / area
                dstSat?.let { it[idx] = satCount / area }
            }
        }
    }

    /**
     * Uses the same window partition as fillAreaAverages, measured from 0 instead of a bounds
     * origin; work and ovalD are both reduced this way, so their cells line up.
     */
    private fun gridAreaAverage(src: FloatArray, sw: Int, sh: Int, dst: FloatArray, dw: Int, dh: Int) {
        val xWindows = Array(dw) {
            val a = (it * sw.toLong() / dw).toInt()
            val b = ((it + 1) * sw.toLong() / dw).toInt()
            a to maxOf(a + 1, b)
        }
        for (gy in 0 until dh) {
            val ay = (gy * sh.toLong() / dh).toInt()
            val by = ((gy + 1) * sh.toLong() / dh).toInt()
            val yHi = maxOf(ay + 1, by)
            for (gx in 0 until dw) {
                val (ax, bx) = xWindows[gx]
                var sum = 0f
                for (yy in ay until yHi) {
                    val base = yy * sw
                    for (xx in ax until bx) sum += src[base + xx]
                }
                // Each output cell is the plain mean of its source window.
                dst[gy * dw + gx] = sum / ((yHi - ay) * (bx - ax))
            }
        }
    }
}
