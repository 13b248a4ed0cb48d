/*
 * Scans block indices from until to: each block's mask coverage is averaged, blocks with at least
 * 30% coverage are flagged in blockInside, and those whose centre pixel also has coherence of at
 * least 0.20 get a period from RidgeEnhancer.signaturePeriod along the centre phase. Rejected
 * blocks leave blockPeriod and blockQuality unchanged.
 */
package com.lanlenix.optihuella

/** Marks blocks covered by the mask and estimates their ridge period and quality. */
internal class BlockSignatureTask(

    private val blocksX: Int,
    private val blockSize: Int,
    private val w: Int,
    private val h: Int,
    private val mask: FloatArray,
    private val blockInside: BooleanArray,
    private val coherence: FloatArray,
    private val prepared: FloatArray,
    private val phase: FloatArray,
    private val sigLen: Int,
    private val halfWin: Int,
    private val pLo: Float,
    private val pHi: Float,
    private val blockPeriod: FloatArray,
    private val blockQuality: FloatArray,
) : (Int, Int) -> Unit {
    override fun invoke(from: Int, to: Int) {
        for (b in from until to) {
            val bx0 = (b % blocksX) * blockSize; val by0 = (b / blocksX) * blockSize
            val bx1 = (bx0 + blockSize).coerceAtMost(w); val by1 = (by0 + blockSize).coerceAtMost(h)
            var cov = 0f; var cn = 0
            // Samples every second pixel in both axes, so a full 16-pixel block averages 8x8 = 64
            // mask values; maxOf below keeps the division defined if nothing was sampled.
            var yy = by0; while (yy < by1) { var xx = bx0; while (xx < bx1) { cov += mask[yy*w+xx]; cn++; xx += 2 }; yy += 2 }
            if (cov / maxOf(1, cn) < 0.30f) continue
            blockInside[b] = true
            val cx = (bx0 + bx1 - 1) / 2; val cy = (by0 + by1 - 1) / 2; val p = cy*w+cx
            if (coherence[p] < 0.20f) continue
            val per = RidgeEnhancer.signaturePeriod(prepared, w, h, cx, cy, phase[p], sigLen, halfWin, pLo, pHi)
            if (per.isNaN()) continue
            blockPeriod[b] = per; blockQuality[b] = coherence[p]
        }
    }
}
