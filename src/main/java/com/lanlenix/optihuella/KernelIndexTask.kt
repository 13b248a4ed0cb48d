/*
 * Maps pixels in rows from until to onto the id layout KernelBankTask decodes, o * periodBins +
 * bin, so every id written here needs a built kernel before convolution. Block periods are
 * bilinearly interpolated at block-grid coordinates, clamped to [pLo, pHi], and binned
 * logarithmically in steps of 1.04.
 */
package com.lanlenix.optihuella

import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * Converts each output pixel to a kernel-bank index (orientation bin and period bin)
 * from the interpolated block period and the local orientation. Pixels with
 * negligible reliability get -1.
 */
internal class KernelIndexTask(

    private val halfBlock: Float,
    private val blockSize: Int,
    private val blocksY: Int,
    private val w: Int,
    private val reliability: FloatArray,
    private val kernelIndex: IntArray,
    private val blocksX: Int,
    private val blockPeriod: FloatArray,
    private val pLo: Float,
    private val pHi: Float,
    private val periodBins: Int,
    private val phase: FloatArray,
) : (Int, Int) -> Unit {
    override fun invoke(from: Int, to: Int) {
        for (y in from until to) {
            // Pixel y maps to block row (y − halfBlock)/blockSize: with blockSize 16 and halfBlock
            // 8, y = 24 gives 1.0, the centre of block row 1.
            val gy = ((y - halfBlock) / blockSize).coerceIn(0f, (blocksY-1).toFloat())
            for (x in 0 until w) {
                val p = y*w+x
                if (reliability[p] < 0.001f) { kernelIndex[p] = -1; continue }
                val gx = ((x - halfBlock) / blockSize).coerceIn(0f, (blocksX-1).toFloat())
                val period = FieldOps.bilinear(blockPeriod, blocksX, blocksY, gx, gy).coerceIn(pLo, pHi)
                // The inverse of pLo·1.04^bin: a period of pLo·1.04^5 gives exactly bin 5.
                val bin = (ln((period / pLo).toDouble()) / ln(1.04)).roundToInt()
                    .coerceIn(0, periodBins - 1)
                // fold the orientation into [0, π) and quantise it to 32 steps
                var d = phase[p].toDouble()
                if (d < 0.0) d += PI
                // Rounding can give 32 for angles near π, which % 32 wraps to 0, the same
                // orientation.
                val o = (d / PI * 32).roundToInt() % 32
                kernelIndex[p] = o * periodBins + bin
            }
        }
    }
}
