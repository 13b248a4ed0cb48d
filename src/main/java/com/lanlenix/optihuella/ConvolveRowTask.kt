/*
 * For rows from until to, each pixel with a kernel index gets the weighted sum of padded samples
 * at the kernel's offsets, and pixels with index -1 keep whatever response already held.
 */
package com.lanlenix.optihuella

/**
 * Convolves one horizontal slice of the output with the kernel selected for each
 * pixel, reading from the reflect-padded source. Pixels with index -1 are skipped.
 */
internal class ConvolveRowTask(
    private val w: Int,
    private val kernelIndex: IntArray,
    private val kernelBank: Array<RidgeEnhancer.Kernel?>,
    private val pad: Int,
    private val padW: Int,
    private val padded: FloatArray,
    private val response: FloatArray,
) : (Int, Int) -> Unit {
    override fun invoke(from: Int, to: Int) {
        for (y in from until to) for (x in 0 until w) {
            val kid = kernelIndex[y*w + x]
            if (kid < 0) continue
            val k = kernelBank[kid]!!
            val off = k.off
            val wt = k.wt
            // Offsets are flat steps in the padW-wide padded buffer, relative to the pixel's
            // position shifted by pad.
            val base = (y+pad)*padW + (x+pad)
            var acc = 0f
            for (t in off.indices) acc += wt[t] * padded[base + off[t]]
            response[y*w + x] = acc
        }
    }
}
