/*
 * Builds all maps in one compute pass whose order matters: gs is split into background and
 * high-pass, gs gradients feed a box-smoothed structure tensor, and windowed ridge energy gives
 * modulation. Coherence, modulation and tone thresholds then form a mask whose blurred density
 * decides zone. Arrays are sized once and overwritten each call.
 */
package com.lanlenix.optihuella

import java.util.Arrays
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Per-pixel ridge-field maps computed from the normalized image: lightly smoothed
 * grayscale, background, high-pass, gradients, structure-tensor coherence, ridge
 * modulation and a ridge-zone mask.
 */
internal class RidgeField(val w: Int, val h: Int) {
    val n = w * h
    val gs = FloatArray(n)        // lightly smoothed grayscale
    val bg = FloatArray(n)        // coarse background grayscale
    val hp = FloatArray(n)        // high-pass: gs - bg
    val gx = FloatArray(n)        // central-difference gradients of gs
    val gy = FloatArray(n)
    val coherence = FloatArray(n)
    val modulation = FloatArray(n)
    val zone = BooleanArray(n)    // ridge zone mask
    private val j11 = FloatArray(n); private val j22 = FloatArray(n)
    private val j12 = FloatArray(n); private val tmp = FloatArray(n)
    private val ridge = FloatArray(n)

    // Structure-tensor smoothing radius (~1/22 of the short side) and the
    // background blur radius (~1/24 of the short side).
    val tensorRadius = maxOf(3, (minOf(w, h) / 22f).roundToInt())
    /**
     * For a 480-pixel short side this gives 20; small images still get at least 4.
     */
    private val bgRadius = maxOf(4, (minOf(w, h) / 24f).roundToInt())

    /** @param g normalized [0,255] grayscale */
    fun compute(g: FloatArray) {
        with(QualityThresholds) {
            VisionMath.boxBlur(g, gs, tmp, w, h, 1)
            // Blurring bg twice gives a smoother, wider background than one box pass, so hp keeps
            // fine detail and drops slow tone changes.
            VisionMath.boxBlur(gs, bg, tmp, w, h, bgRadius); VisionMath.boxBlur(bg, bg, tmp, w, h, bgRadius)
            for (i in 0 until n) hp[i] = gs[i] - bg[i]   // ridge high-pass

            // Border rows and columns stay at zero gradient; only the tensor blur later spreads
            // interior values onto them.
            Arrays.fill(gx, 0f); Arrays.fill(gy, 0f)
            for (y in 1 until h - 1) {
                val row = y * w
                for (x in 1 until w - 1) {
                    gx[row + x] = (gs[row + x + 1] - gs[row + x - 1]) * 0.5f
                    gy[row + x] = (gs[row + x + w] - gs[row + x - w]) * 0.5f
                }
            }
            for (i in 0 until n) {
                j11[i] = gx[i] * gx[i]; j22[i] = gy[i] * gy[i]; j12[i] = gx[i] * gy[i]
                ridge[i] = hp[i] * hp[i]
            }
            VisionMath.boxBlur(j11, j11, tmp, w, h, tensorRadius); VisionMath.boxBlur(j22, j22, tmp, w, h, tensorRadius)
            VisionMath.boxBlur(j12, j12, tmp, w, h, tensorRadius); VisionMath.boxBlur(ridge, ridge, tmp, w, h, tensorRadius)

            for (i in 0 until n) {
                val tr = j11[i] + j22[i]
                val disc = sqrt((j11[i]-j22[i]) * (j11[i]-j22[i]) + 4f * j12[i] * j12[i])
                // disc / tr is (λ1 − λ2)/(λ1 + λ2) of the smoothed tensor, in [0, 1]: j11 = 4, j22
                // = j12 = 0 gives 1, while j11 = j22 with j12 = 0 gives 0.
                coherence[i] = if (tr > 1e-3f) disc / tr else 0f
                // RMS high-pass over the tensor window relative to background, with the 8 floor
                // keeping dark backgrounds from inflating it.
                modulation[i] = sqrt(ridge[i]) / maxOf(bg[i], 8f)
            }

            // Ridge zone: coherent, alternating structure inside usable tone.
            // Reuses the ridge-energy buffer as a temporary mask buffer.
            for (i in 0 until n) ridge[i] = if (coherence[i] >= RIDGE_COHERENCE &&
                modulation[i] >= RIDGE_MIN_MODULATION && modulation[i] <= RIDGE_MAX_MODULATION &&
                gs[i] >= DARK_LEVEL && gs[i] < SATURATED_LEVEL) 1f else 0f
            // The mask may overwrite ridge only after the modulation loop; once blurred, each
            // value is the fraction of mask pixels in the window, which zone compares with
            // RIDGE_ZONE_FILL.
            VisionMath.boxBlur(ridge, ridge, tmp, w, h, tensorRadius)
            for (i in 0 until n) zone[i] = ridge[i] >= RIDGE_ZONE_FILL
        }
    }
}
