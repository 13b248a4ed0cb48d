/*
 * Writes central-difference x and y gradients for rows from until to, halving each difference so
 * it is per pixel.
 */
package com.lanlenix.optihuella

internal class GradientTask(
    private val w: Int,
    private val h: Int,
    private val gx: FloatArray,
    private val src: FloatArray,
    private val gy: FloatArray
) : (Int, Int) -> Unit {
    override fun invoke(from: Int, to: Int) {
        for (y in from until to) {
            val x0 = y * w
            val xm = (y-1).coerceAtLeast(0) * w
            val xp = (y+1).coerceAtMost(h - 1) * w
            for (x in 0 until w) {
                // Clamped neighbours make edges one-sided: at x = 0, xl = 0 and xr = 1, so gx is
                // half the forward difference.
                val xl = (x-1).coerceAtLeast(0)
                val xr = (x+1).coerceAtMost(w - 1)
                val i = x0 + x
                gx[i] = (src[x0 + xr] - src[x0 + xl]) * 0.5f
                gy[i] = (src[xp + x] - src[xm + x]) * 0.5f
            }
        }
    }
}
