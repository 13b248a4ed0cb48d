package com.lanlenix.optihuella

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Vectorizador alfa → contornos cerrados.
 *
 * Pipeline:
 *  1. Marching squares con interpolación lineal del alfa en la isolínea `threshold`
 *     (subpíxel: el borde no cae en los vértices de una grilla 1×1).
 *  2. Cadenas → lazos cerrados; deduplicación de puntos repetidos.
 *  3. Suavizado Taubin (lambda/mu) sobre el lazo crudo.
 *  4. Simplificación RDP con tolerancia, después del suavizado.
 *  5. Marca por vértice según el ángulo de giro local.
 *
 * Sin recursión: RDP lleva pila explícita.
 */
object SvgTracer {

    // Aristas de la celda
    private const val T = 0
    private const val R = 1
    private const val B = 2
    private const val L = 3

    // Esquinas de la celda
    private const val TL = 0
    private const val TR = 1
    private const val BR = 2
    private const val BL = 3

    /**
     * @param threshold isolínea del alfa
     * @param tolerance tolerancia RDP en píxeles (0 = sin simplificar)
     * @param minArea lazos con |área| menor se descartan
     * @param minHoleArea ídem para huecos (área firmada negativa)
     * @param smooth false = no se evalúa el giro y todos los vértices quedan en false
     * @param cornerAngle grados: un vértice queda en true si su giro local no supera este ángulo
     * @param presmooth iteraciones Taubin sobre el lazo crudo (antes de simplificar)
     */
    data class Options(
        val threshold: Float = 0.5f,
        val tolerance: Float = 0.3f,
        val minArea: Float = 6f,
        val minHoleArea: Float = 3f,
        val smooth: Boolean = true,
        val cornerAngle: Float = 75f,
        val presmooth: Int = 2,
    )

    fun alphaFromArgb(argb: IntArray, w: Int, h: Int): FloatArray {
        val n = w * h
        require(argb.size >= n) { "Faltan píxeles: ${argb.size} < $n" }
        /**
         * The alpha byte maps to 0..1; for example, 0x80 gives about 0.502.
         */
        return FloatArray(n) { i -> ((argb[i] ushr 24) and 0xFF) / 255f }
    }

    fun traceArgb(argb: IntArray, w: Int, h: Int, opt: Options = Options()): InkTrace =
        trace(alphaFromArgb(argb, w, h), w, h, opt)

    fun trace(alpha: FloatArray, w: Int, h: Int, opt: Options = Options()): InkTrace {
        require(w > 0 && h > 0 && alpha.size >= w * h) { "Tamaño inválido" }
        val contours = marchingSquares(alpha, w, h, opt.threshold)
        val out = ArrayList<InkContour>(contours.size)
        // With the default 75°, cornerCos ≈ 0.259; a vertex is marked true when the cosine of its
        // turn is at least that, meaning it turns by 75° or less.
        val cornerCos = cos(Math.toRadians(opt.cornerAngle.toDouble())).toFloat()
        for (raw in contours) {
            val a = signedArea(raw)
            val isHole = a < 0f
            // Filtering uses the raw loop's area, before smoothing and simplification change it; a
            // negative area marks a hole.
            if (abs(a) < if (isHole) opt.minHoleArea else opt.minArea) continue
            // Suavizado pre-simplificación.
            var cur = taubin(raw, opt.presmooth)
            if (opt.tolerance > 0f) cur = simplifyClosed(cur, opt.tolerance)
            // Sizes count floats, so 6 means three points.
            if (cur.size < 6) continue // <3 puntos → degenerado
            val smooth = BooleanArray(cur.size / 2)
            if (opt.smooth) {
                for (i in 0 until smooth.size) {
                    smooth[i] = turnCos(cur, i, smooth.size) >= cornerCos
                }
            }
            // The area is recomputed on the final points, and the stored tolerance never drops
            // below 0.1.
            out.add(InkContour(cur, smooth, signedArea(cur), isHole, maxOf(opt.tolerance, 0.1f)))
        }
        return InkTrace(w, h, out)
    }

    // ── 1. Marching squares con isolínea subpíxel ────────────────────────

    internal fun marchingSquares(alpha: FloatArray, w: Int, h: Int, iso: Float): List<FloatArray> {
        // Grilla de nodos con un margen de una celda alrededor del alfa.
        val gw = w + 2
        // Hash de aristas: id → siguiente id (encadenamiento por arista-nodo).
        val next = IntIntMap(1 shl 10)

        // Configuración: bit0=BL, bit1=BR, bit2=TR, bit3=TL.
        // Un segmento por caso; los casos ambiguos 5 y 10 se resuelven por el centro.
        val cv = FloatArray(4) // valores de las 4 esquinas
        val ids = IntArray(4)  // ids de las 4 aristas de la celda: T=0, R=1, B=2, L=3

        // Covers (w+1)×(h+1) cells, including the zero margin on every side.
        for (gj in 0..h) {
            for (gi in 0..w) {
                // muestrea las 4 esquinas de la celda (gi,gj)
                cv[TL] = sample(alpha, w, h, gi, gj)
                cv[TR] = sample(alpha, w, h, gi + 1, gj)
                cv[BR] = sample(alpha, w, h, gi + 1, gj + 1)
                cv[BL] = sample(alpha, w, h, gi, gj + 1)
                var cfg = 0
                // Corner bits: TL=8, TR=4, BR=2, BL=1.
                if (cv[TL] >= iso) cfg = cfg or 8
                if (cv[TR] >= iso) cfg = cfg or 4
                if (cv[BR] >= iso) cfg = cfg or 2
                if (cv[BL] >= iso) cfg = cfg or 1
                // All corners on one side of iso means no edge crosses this cell.
                if (cfg == 0 || cfg == 15) continue
                // ids únicos de las 4 aristas alrededor de la celda.
                ids[T] = hId(gw, gi, gj)         // arriba    (entre TL y TR)
                ids[B] = hId(gw, gi, gj + 1)     // abajo     (entre BL y BR)
                ids[L] = vId(gw, gi, gj)         // izquierda (entre TL y BL)
                ids[R] = vId(gw, gi + 1, gj)     // derecha   (entre TR y BR)
                // Resolver casos ambiguos (5,10) por el promedio del centro:
                // centro positivo = región positiva diagonal conectada.
                val avg = (cv[TL] + cv[TR] + cv[BR] + cv[BL]) * 0.25f
                val ambiguous = cfg == 5 || cfg == 10
                // Only cases 5 and 10 use the centre average.
                val positiveCenter = if (ambiguous) avg >= iso else true
                when (cfg) {
                    1, 14 -> addSegment(next, B, L, ids, cv, iso)
                    2, 13 -> addSegment(next, R, B, ids, cv, iso)
                    3, 12 -> addSegment(next, L, R, ids, cv, iso)
                    4, 11 -> addSegment(next, T, R, ids, cv, iso)
                    5 -> if (positiveCenter) {
                        addSegment(next, L, T, ids, cv, iso); addSegment(next, R, B, ids, cv, iso)
                    } else {
                        addSegment(next, T, R, ids, cv, iso); addSegment(next, B, L, ids, cv, iso)
                    }
                    10 -> if (positiveCenter) {
                        addSegment(next, T, R, ids, cv, iso); addSegment(next, B, L, ids, cv, iso)
                    } else {
                        addSegment(next, L, T, ids, cv, iso); addSegment(next, R, B, ids, cv, iso)
                    }
                    6, 9 -> addSegment(next, T, B, ids, cv, iso) // vertical
                    7, 8 -> addSegment(next, L, T, ids, cv, iso)
                }
            }
        }
        // Recorrer cadenas → lazos
        val out = ArrayList<FloatArray>()
        val buf = FloatList(256)
        val visited = IntIntMap(maxOf(16, next.size * 2))
        next.forEachKey { start ->
            if (visited.containsKey(start)) return@forEachKey
            buf.clear()
            var e = start
            while (true) {
                visited.put(e, 1)
                edgePoint(e, gw, alpha, w, h, iso, buf)
                val n = next.get(e, -1)
                // A chain with no successor is open; clearing buf makes it produce no loop.
                if (n < 0) { buf.clear(); break }
                if (n == start) break
                e = n
            }
            val pts = dedupe(buf)
            if (pts.size >= 6) out.add(pts)
        }
        return out
    }

    // Agrega el segmento entre las aristas e1 y e2, orientado según si la
    // esquina de referencia queda del lado positivo del iso.
    private fun addSegment(next: IntIntMap, e1: Int, e2: Int, ids: IntArray,
                           cv: FloatArray, t: Float) {
        // The reference corner sits between the two edges; the opposite pairs T-B and L-R fall
        // back to TL, which still lies to one side of their midline.
        val corner = when {
            (e1 == L && e2 == T) || (e1 == T && e2 == L) -> TL
            (e1 == T && e2 == R) || (e1 == R && e2 == T) -> TR
            (e1 == R && e2 == B) || (e1 == B && e2 == R) -> BR
            (e1 == B && e2 == L) || (e1 == L && e2 == B) -> BL
            else -> TL
        }
        val positive = cv[corner] >= t
        val (mx1, my1) = MID_X[e1] to MID_Y[e1]
        val (mx2, my2) = MID_X[e2] to MID_Y[e2]
        // producto cruz del segmento con el vector a la esquina de referencia
        val cross = (mx2 - mx1) * (CORNER_Y[corner] - my1) - (my2 - my1) * (CORNER_X[corner] - mx1)
        val dirPos = cross > 0f
        // Directs the segment so the above-threshold side always lies where the cross product is
        // positive, which gives outer loops and holes opposite signed-area signs.
        if (dirPos == positive) next.put(ids[e1], ids[e2]) else next.put(ids[e2], ids[e1])
    }

    // ── helpers de muestreo / ids ────────────────────────────────────────

    private fun sample(a: FloatArray, w: Int, h: Int, gi: Int, gj: Int): Float {
        // Node gi maps to pixel gi−1, and anything outside the image reads as 0, so shapes
        // touching the border still close.
        val i = gi - 1; val j = gj - 1
        if (i < 0 || j < 0 || i >= w || j >= h) return 0f
        return a[j * w + i]
    }
    /**
     * Example: gw=12, gi=3, gj=2 gives node 27, horizontal id 54 and vertical id 55. Neighbouring
     * cells compute the same id for a shared edge, which is what links the chains.
     */
    private fun hId(gw: Int, gi: Int, gj: Int) = (gj * gw + gi) shl 1     // borde horizontal
    private fun vId(gw: Int, gi: Int, gj: Int) = ((gj * gw + gi) shl 1) or 1 // borde vertical
    // Edge id → punto subpíxel en coordenadas del alfa (nodo gi ↔ píxel gi-1).
    private fun edgePoint(e: Int, gw: Int, a: FloatArray, w: Int, h: Int,
                          t: Float, out: FloatList) {
        // Reverses hId/vId: bit 0 gives the orientation, the rest gives the node index.
        val nid = e shr 1; val gi = nid % gw; val gj = nid / gw
        val v0 = sample(a, w, h, gi, gj)
        if (e and 1 == 0) { // horizontal → interpola x entre gi y gi+1
            val v1 = sample(a, w, h, gi + 1, gj)
            // The crossing edge has one end at or above t and one below, so v1 differs from v0.
            // Example: v0=0.2, v1=0.8, t=0.5 gives fraction 0.5 and x = gi.
            val x = (gi - 0.5f) + ((t - v0) / (v1 - v0)).coerceIn(0f, 1f)
            out.add(x); out.add(gj - 0.5f)
        } else {            // vertical → interpola y entre gj y gj+1
            val v1 = sample(a, w, h, gi, gj + 1)
            val y = (gj - 0.5f) + ((t - v0) / (v1 - v0)).coerceIn(0f, 1f)
            out.add(gi - 0.5f); out.add(y)
        }
    }

    /**
     * Drops consecutive points closer than 1e-5 and a closing point equal to the first one.
     */
    private fun dedupe(b: FloatList): FloatArray {
        val n = b.size / 2
        val r = FloatList(b.size)
        for (i in 0 until n) {
            val x = b.get(i * 2); val y = b.get(i * 2 + 1)
            if (r.size >= 2 && abs(r.get(r.size - 2) - x) < 1e-5f
                && abs(r.get(r.size - 1) - y) < 1e-5f) continue
            r.add(x); r.add(y)
        }
        // Cerrado: quitar duplicado del final si igual al primero.
        if (r.size >= 4 && abs(r.get(0) - r.get(r.size - 2)) < 1e-5f
            && abs(r.get(1) - r.get(r.size - 1)) < 1e-5f) r.size = r.size - 2
        return r.toArray()
    }

    // ── 2. Suavizado Taubin ──────────────────────────────────────────────
    /** passes iteraciones: cada una = paso lambda + paso mu. */
    fun taubin(p: FloatArray, passes: Int, lambda: Float = 0.5f, mu: Float = -0.53f): FloatArray {
        val n = p.size / 2
        // Fewer than 5 points, or no passes, returns the input array itself rather than a copy.
        if (n < 5 || passes <= 0) return p
        var cur = p.copyOf()
        var next = FloatArray(p.size)
        repeat(passes) {
            // Lambda pulls each point toward its neighbours' midpoint. The negative mu, slightly
            // larger in magnitude, pushes it back out, which limits the loop's shrinkage.
            for (k in floatArrayOf(lambda, mu)) {
                for (i in 0 until n) {
                    val pi = if (i == 0) n - 1 else i - 1
                    val ni = if (i == n - 1) 0 else i + 1
                    for (c in 0..1) {
                        val s = cur[pi * 2 + c] + cur[ni * 2 + c]
                        next[i * 2 + c] = cur[i * 2 + c] + (s * 0.5f - cur[i * 2 + c]) * k
                    }
                }
                // Swapping the buffers is safe because every step rewrites all entries of next.
                val tmp = cur; cur = next; next = tmp
            }
        }
        return cur
    }

    // ── Área firmada (shoelace) ──────────────────────────────────────────
    fun signedArea(p: FloatArray): Float {
        val n = p.size / 2
        // The sum is accumulated in double to limit cancellation; its sign follows the vertex
        // order.
        var a = 0.0
        for (i in 0 until n) {
            val j = if (i == n - 1) 0 else i + 1
            a += p[i * 2].toDouble() * p[j * 2 + 1] - p[j * 2].toDouble() * p[i * 2 + 1]
        }
        return (a * 0.5).toFloat()
    }

    // ── Esquinas: coseno del giro en el punto i ──────────────────────────
    private fun turnCos(p: FloatArray, i: Int, n: Int): Float {
        val pi = if (i == 0) n - 1 else i - 1
        val ni = if (i == n - 1) 0 else i + 1
        val ax = p[i * 2] - p[pi * 2]; val ay = p[i * 2 + 1] - p[pi * 2 + 1]
        val bx = p[ni * 2] - p[i * 2]; val by = p[ni * 2 + 1] - p[i * 2 + 1]
        val la = sqrt(ax * ax + ay * ay); val lb = sqrt(bx * bx + by * by)
        // A zero-length edge counts as straight (cosine 1).
        if (la < 1e-6f || lb < 1e-6f) return 1f
        return (ax * bx + ay * by) / (la * lb)
    }

    // ── 3. RDP sobre lazo cerrado (pila explícita) ───────────────────────

    fun simplifyClosed(p: FloatArray, tol: Float): FloatArray {
        val n = p.size / 2
        if (n <= 4) return p
        // ancla: índice más lejano del vértice 0
        var far = 0; var bd = -1f
        for (i in 1 until n) {
            val dx = p[i * 2] - p[0]; val dy = p[i * 2 + 1] - p[1]
            val d = dx * dx + dy * dy
            if (d > bd) { bd = d; far = i }
        }
        val keep = BooleanArray(n)
        keep[0] = true; keep[far] = true
        val sq = tol * tol
        // Each split replaces one pending pair with two, and there are at most n−2 splits, so no
        // more than n pairs are ever pending.
        val stack = IntArray(n * 2 + 4)
        var sp = 0
        stack[sp++] = 0; stack[sp++] = far
        stack[sp++] = far; stack[sp++] = n
        while (sp > 0) {
            val j = stack[--sp]; val i = stack[--sp]
            if (j - i < 2) continue
            val ax = p[(i % n) * 2]; val ay = p[(i % n) * 2 + 1]
            val bx = p[(j % n) * 2]; val by = p[(j % n) * 2 + 1]
            var maxD = -1f; var idx = -1
            val dx = bx - ax; val dy = by - ay
            val len2 = dx * dx + dy * dy
            // Here j ≤ n, so k stays below n and needs no wrap.
            for (k in i + 1 until j) {
                val px = p[k * 2] - ax; val py = p[k * 2 + 1] - ay
                // A zero-length chord falls back to plain squared distance from the anchor.
                val d = if (len2 < 1e-12f) px * px + py * py
                        else { val cr = px * dy - py * dx; cr * cr / len2 }
                if (d > maxD) { maxD = d; idx = k }
            }
            if (maxD > sq) {
                keep[idx] = true
                stack[sp++] = i; stack[sp++] = idx
                stack[sp++] = idx; stack[sp++] = j
            }
        }
        var kc = 0
        for (i in 0 until n) if (keep[i]) kc++
        val out = FloatArray(kc * 2)
        var o = 0
        for (i in 0 until n) if (keep[i]) { out[o++] = p[i * 2]; out[o++] = p[i * 2 + 1] }
        return out
    }

    // Celda unitaria: MID_X/MID_Y = puntos medios de las aristas T, R, B, L;
    // CORNER_X/CORNER_Y = esquinas TL, TR, BR, BL.
    private val MID_X = floatArrayOf(0.5f, 1f, 0.5f, 0f)
    private val MID_Y = floatArrayOf(0f, 0.5f, 1f, 0.5f)
    private val CORNER_X = floatArrayOf(0f, 1f, 1f, 0f)
    private val CORNER_Y = floatArrayOf(0f, 0f, 1f, 1f)

    // ── Contenedores simples (evitar autoboxing en bucles) ───────────────

    class FloatList(cap: Int) {
        var data = FloatArray(maxOf(4, cap))
        var size = 0
        fun get(i: Int) = data[i]
        fun add(v: Float) {
            // Doubling keeps adds amortised constant time.
            if (size == data.size) data = data.copyOf(data.size * 2)
            data[size++] = v
        }
        fun clear() { size = 0 }
        fun toArray(): FloatArray = data.copyOf(size)
    }

    class IntIntMap(initial: Int) {
        var size = 0; private set
        private var keys: IntArray
        private var vals: IntArray
        private var used: BooleanArray

        init {
            // capacidad: potencia de 2, mínimo 16 y al menos 2·initial
            var cap = 16
            // Capacity is a power of two so that masking replaces the modulo. Example: initial
            // 1024 gives 2048.
            while (cap < initial * 2) cap = cap shl 1
            keys = IntArray(cap)
            vals = IntArray(cap)
            used = BooleanArray(cap)
        }

        fun put(k: Int, v: Int) {
            // The load factor stays at or below 1/2, so linear probing always finds a free slot.
            if ((size + 1) * 2 > keys.size) grow()
            val mask = keys.size - 1
            var i = slot(k, mask)
            // Putting an existing key overwrites its value without changing size.
            while (used[i]) { if (keys[i] == k) { vals[i] = v; return }; i = (i + 1) and mask }
            used[i] = true; keys[i] = k; vals[i] = v; size++
        }
        fun get(k: Int, def: Int): Int {
            val mask = keys.size - 1
            var i = slot(k, mask)
            while (used[i]) { if (keys[i] == k) return vals[i]; i = (i + 1) and mask }
            return def
        }
        fun containsKey(k: Int): Boolean {
            val mask = keys.size - 1
            var i = slot(k, mask)
            while (used[i]) { if (keys[i] == k) return true; i = (i + 1) and mask }
            return false
        }
        /**
         * Iterates a copy, so f may put into this map.
         */
        inline fun forEachKey(f: (Int) -> Unit) { for (k in keysSnapshot()) f(k) }
        fun keysSnapshot(): IntArray {
            val r = IntArray(size); var j = 0
            for (i in keys.indices) if (used[i]) { r[j++] = keys[i] }
            return r
        }
        private fun grow() {
            val ok = keys; val ov = vals; val ou = used
            keys = IntArray(ok.size * 2); vals = IntArray(ov.size * 2); used = BooleanArray(ou.size * 2)
            size = 0
            // Size is reset because put counts the entries again during rehashing.
            for (i in ok.indices) if (ou[i]) put(ok[i], ov[i])
        }
        /**
         * Multiplying by the golden-ratio constant and folding the high bits down lets the mask
         * see the whole key.
         */
        private fun slot(k: Int, mask: Int) = ((k * -1640531527) xor (k * -1640531527 ushr 16)) and mask
    }
}
