package com.lanlenix.optihuella

/** Placeholder until issue 5 lands. */
object RidgeEnhancer {
    class Params(val strength: Float = 1f)
    class Result(val field: FloatArray, val reliability: FloatArray, val globalPeriod: Float, val validBlockFraction: Float)
    class Kernel(val off: IntArray, val wt: FloatArray)

    fun enhanceDetailed(norm: FloatArray, mask: FloatArray, w: Int, h: Int, params: Params): Result = TODO()
    fun signaturePeriod(prepared: FloatArray, w: Int, h: Int, cx: Int, cy: Int, phase: Float, sigLen: Int,
                        halfWin: Int, pLo: Float, pHi: Float): Float = TODO()
    fun buildKernel(angle: Double, period: Float, padW: Int): Kernel = TODO()
    fun reflect(i: Int, n: Int): Int = TODO()
}
