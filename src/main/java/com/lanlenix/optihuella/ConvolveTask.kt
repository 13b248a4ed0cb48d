/*
 * Wraps the full-image convolution as a no-argument action: FieldOps.parallelFor splits the h
 * output rows across threads, each range running a ConvolveRowTask that fills response from
 * padded.
 */
package com.lanlenix.optihuella

internal class ConvolveTask(
    private val h: Int,
    private val threads: Int,
    private val w: Int,
    private val kernelIndex: IntArray,
    private val kernelBank: Array<RidgeEnhancer.Kernel?>,
    private val pad: Int,
    private val padW: Int,
    private val padded: FloatArray,
    private val response: FloatArray
) : () -> Unit {
    override fun invoke() = runConvolution()
    private fun runConvolution() {
        FieldOps.parallelFor(h, threads, 4,
            ConvolveRowTask(w, kernelIndex, kernelBank, pad, padW, padded, response))
    }
}
