/*
 * Fills padded rows from until to by reflecting each padded row back into the source row range
 * with RidgeEnhancer.reflect and taking columns through the precomputed reflectX index table.
 */
package com.lanlenix.optihuella

internal class PadRowTask(
    private val pad: Int,
    private val h: Int,
    private val w: Int,
    private val padW: Int,
    private val padded: FloatArray,
    private val field: FloatArray,
    private val reflectX: IntArray
) : (Int, Int) -> Unit {
    override fun invoke(from: Int, to: Int) {
        for (py in from until to) {
            val srcRow = RidgeEnhancer.reflect(py - pad, h) * w
            val dstRow = py * padW
            for (px in 0 until padW) padded[dstRow + px] = field[reflectX[px] + srcRow]
        }
    }
}
