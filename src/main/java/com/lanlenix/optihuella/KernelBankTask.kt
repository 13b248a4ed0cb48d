/*
 * Each used id encodes orientation o = id / periodBins and period bin id % periodBins; the range
 * of usedList entries gets kernels built at angle o·π/32 and period pLo·1.04^bin, while unused
 * bank slots stay null.
 */
package com.lanlenix.optihuella

import kotlin.math.PI
import kotlin.math.pow

/** Builds the subset of the (orientation x scale) kernel bank that the field actually uses. */
internal class KernelBankTask(
    private val usedList: IntArray,
    private val periodBins: Int,
    private val pLo: Float,
    private val kernelBank: Array<RidgeEnhancer.Kernel?>,
    private val padW: Int,
) : (Int, Int) -> Unit {
    override fun invoke(from: Int, to: Int) {
        for (k in from until to) {
            val id = usedList[k]
            val o = id / periodBins
            val bin = id % periodBins
            val angle = o * PI / 32
            val period = (pLo * 1.04.pow(bin)).toFloat()
            kernelBank[id] = RidgeEnhancer.buildKernel(angle, period, padW)
        }
    }
}
