package com.lanlenix.optihuella

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.floor
import kotlin.math.max

/**
 * Math kernels for continuous fields: separable O(1)-per-pixel box blurs,
 * bilinear taps, parallelFor over rows, and sampled percentiles. All blurs are
 * SLIDING-SUM based, with explicit double accumulators — no naive convolution
 * anywhere near the hot path.
 */
object FieldOps {

    private val pool: ExecutorService by lazy {
        val n = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
        val counter = AtomicInteger()
        Executors.newFixedThreadPool(n) { r ->
            Thread(r, "optihuella-calc-${counter.incrementAndGet()}").apply { isDaemon = true }
        }
    }

    /** Auto-tune: one worker per core. Deterministic regardless of value. */
    fun defaultThreads(): Int = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)

    /**
     * Dynamic scheduler: splits [count] items into crumbs of [grain] rows so
     * fast threads pick up more work than slow ones. Falls back to inline
     * execution when a single worker — e.g. threads=1 — makes worker threads
     * pointless.
     */
    fun parallelFor(count: Int, threads: Int, grain: Int, body: (start: Int, end: Int) -> Unit) {
        if (count <= 0) return
        val g = grain.coerceAtLeast(1)
        // Ceiling division. For example, count 100 with grain 16 gives 7 crumbs, and the last
        // crumb covers rows 96 to 99.
        val crumbs = (count + g - 1) / g
        // Never starts more workers than there are crumbs, so no task spins up only to find the
        // queue empty.
        val workers = threads.coerceAtLeast(1).coerceAtMost(crumbs)
        if (workers <= 1) {
            body(0, count)
            return
        }
        val next = AtomicInteger(0)
        val tasks = ArrayList<Callable<Unit>>(workers)
        repeat(workers) {
            tasks.add(Callable {
                while (true) {
                    // Each crumb index is handed out exactly once, so body ranges never overlap
                    // and together cover 0 until count.
                    val c = next.getAndIncrement()
                    if (c >= crumbs) break
                    val s = c * g
                    body(s, minOf(count, s + g))
                }
            })
        }
        try {
            pool.invokeAll(tasks).forEach { it.get() }
        } catch (e: ExecutionException) {
            // Rethrows the body's own exception instead of the ExecutionException wrapper.
            // invokeAll has already waited for every task, so no crumb is still running.
            throw e.cause ?: e
        }
    }

    /**
     * Repeated separable box blur (≈ Gaussian for passes≥3). Edge handling by
     * clamping => no border darkening. Sliding-sum => O(1) per pixel.
     */
    fun boxBlur(src: FloatArray, w: Int, h: Int, r: Int, passes: Int, threads: Int): FloatArray {
        // Always returns a new array, even when no blur runs, so callers may write to the result
        // without touching src.
        if (r <= 0 || passes <= 0) return src.copyOf()
        var cur = src
        val tmp = FloatArray(w * h)
        repeat(passes) {
            // A fresh out on every pass means the first pass never writes into src. tmp can be
            // reused because blurH overwrites all of it.
            val out = FloatArray(w * h)
            blurH(cur, tmp, w, h, r, threads)
            blurV(tmp, out, w, h, r, threads)
            cur = out
        }
        return cur
    }

    private fun blurH(src: FloatArray, dst: FloatArray, w: Int, h: Int, r: Int, threads: Int) {
        val window = 2 * r + 1
        val inv = 1.0 / window
        parallelFor(h, threads, 16) { y0, y1 ->
            for (y in y0 until y1) {
                val row = y * w
                var sum = 0.0
                // Seeds the window for x = 0 with clamped indices, so edge pixels are repeated
                // instead of treated as zero.
                for (k in -r..r) sum += src[row + k.coerceIn(0, w - 1)]
                for (x in 0 until w) {
                    dst[row + x] = (sum * inv).toFloat()
                    // Slides the window one step by adding the pixel entering at x + r + 1 and
                    // dropping the pixel leaving at x - r. The double sum limits rounding drift
                    // along long rows.
                    sum += src[row + (x + r + 1).coerceAtMost(w - 1)] -
                        src[row + (x - r).coerceAtLeast(0)]
                }
            }
        }
    }

    private fun blurV(src: FloatArray, dst: FloatArray, w: Int, h: Int, r: Int, threads: Int) {
        val window = 2 * r + 1
        val inv = 1.0 / window
        val bx = 64 // column block keeps the inner loop contiguous (cache lines)
        // Work is split into 64-column blocks, so each worker writes only its own columns in every
        // row.
        parallelFor((w + bx - 1) / bx, threads, 1) { b0, b1 ->
            val sums = DoubleArray(bx)
            for (b in b0 until b1) {
                val x0 = b * bx
                val n = minOf(w, x0 + bx) - x0
                // sums is reused across blocks, so it has to start from zero for each block.
                java.util.Arrays.fill(sums, 0.0)
                for (k in -r..r) {
                    val row = k.coerceIn(0, h - 1) * w + x0
                    for (i in 0 until n) sums[i] += src[row + i]
                }
                for (y in 0 until h) {
                    val o = y * w + x0
                    for (i in 0 until n) dst[o + i] = (sums[i] * inv).toFloat()
                    val add = (y + r + 1).coerceAtMost(h - 1) * w + x0
                    val sub = (y - r).coerceAtLeast(0) * w + x0
                    for (i in 0 until n) sums[i] += src[add + i] - src[sub + i]
                }
            }
        }
    }

    /** Bilinear tap at sub-pixel (x, y), clamped to the border. */
    fun bilinear(src: FloatArray, w: Int, h: Int, x: Float, y: Float): Float {
        val xc = x.coerceIn(0f, (w - 1).toFloat())
        val yc = y.coerceIn(0f, (h - 1).toFloat())
        // The clamp to w - 2 keeps x1 within the row at the right edge. With w = 1 both taps land
        // on column 0.
        val x0 = xc.toInt().coerceAtMost(w - 2).coerceAtLeast(0)
        val y0 = yc.toInt().coerceAtMost(h - 2).coerceAtLeast(0)
        val fx = xc - x0
        val fy = yc - y0
        val x1 = (x0 + 1).coerceAtMost(w - 1)
        val y1 = (y0 + 1).coerceAtMost(h - 1)
        val t00 = src[y0 * w + x0]; val t10 = src[y0 * w + x1]
        val t01 = src[y1 * w + x0]; val t11 = src[y1 * w + x1]
        return t00 + (t10 - t00) * fx + ((t01 + (t11 - t01) * fx) - (t00 + (t10 - t00) * fx)) * fy
    }

    /**
     * Pre-filtered downsample to (nw, nh): light anti-alias blur sized to
     * the reduction ratio, then bilinear taps.
     */
    fun downsample(src: FloatArray, w: Int, h: Int, nw: Int, nh: Int, threads: Int): FloatArray {
        val ratioX = w.toFloat() / nw
        val ratioY = h.toFloat() / nh
        // For example, shrinking 1000 to 250 gives ratio 4, r = 2 and a 5-tap window. A ratio
        // under 2 skips the blur and reads src directly.
        val r = floor(max(ratioX, ratioY) / 2f).toInt()
        val pre = if (r >= 1) boxBlur(src, w, h, r, 1, threads) else src
        val out = FloatArray(nw * nh)
        parallelFor(nh, threads, 16) { y0, y1 ->
            for (oy in y0 until y1) {
                val sy = (oy + 0.5f) * ratioY - 0.5f
                val row = oy * nw
                for (ox in 0 until nw) {
                    // Maps pixel centres to pixel centres. For example, ratio 4 with ox = 0
                    // samples source x = 1.5.
                    val sx = (ox + 0.5f) * ratioX - 0.5f
                    out[row + ox] = bilinear(pre, w, h, sx, sy)
                }
            }
        }
        return out
    }

    /** q-th percentile (0..1) of the values where [sel] holds; NaN if none. */
    fun percentileWhere(n: Int, q: Float, v: (Int) -> Float, sel: (Int) -> Boolean): Float {
        var count = 0
        for (i in 0 until n) if (sel(i)) count++
        if (count == 0) return Float.NaN
        // Samples every stride-th selected value so that at most about 80,000 values are sorted.
        // For example, count 100,000 gives stride 2 and a 50,000-slot buffer; below 80,000 the
        // stride stays 1 and every value is kept.
        val stride = (count / 40_000).coerceAtLeast(1) // cap the sort cost
        val buf = FloatArray((count + stride - 1) / stride)
        var idx = 0
        var seen = 0
        for (i in 0 until n) {
            if (!sel(i)) continue
            // The idx guard keeps writes within buf even if sel answers differently on this second
            // scan than on the counting scan.
            if (seen % stride == 0 && idx < buf.size) buf[idx++] = v(i)
            seen++
        }
        buf.copyOf(idx).also {
            it.sort()
            // Truncates (idx - 1) * q toward zero. For example, idx 5 and q 0.5 give element 2; q
            // 1 gives the maximum.
            return it[(((idx - 1) * q).toInt()).coerceIn(0, idx - 1)]
        }
    }

    /** Hermite smoothstep between e0 and e1. */
    fun smoothstep(e0: Float, e1: Float, x: Float): Float {
        val t = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }
}
