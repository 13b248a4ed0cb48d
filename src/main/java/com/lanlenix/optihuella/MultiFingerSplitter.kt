/*
 * Finds fingerprint-like patches in a row-major grayscale image by ridge texture and returns their
 * boxes ordered left to right, with a confidence score and a Spanish note. The image is optionally
 * downsampled and box-blurred, then split into square cells that each get band-pass energy and a
 * gradient structure tensor. Cells with both high energy and high orientation coherence form a
 * mask, which is cleaned, eroded into cores and regrown. Blobs that look merged are split at
 * projection valleys, filtered by size and shape, and mapped back to pixel boxes. All working
 * state is local to each call.
 */
package com.lanlenix.optihuella

import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Separador de huellas: localiza por textura de crestas las zonas con
 * huella en una imagen en escala de grises y las devuelve de izquierda
 * a derecha.
 */
object MultiFingerSplitter {

    /**
     * Coordinates are in original-image pixels with der and abajo exclusive; the margen fields are
     * the box widened on every side and clamped to the image, and calidad is the mean cell
     * coherence.
     */
    data class Region(
        val izq: Int, val arriba: Int, val der: Int, val abajo: Int,
        val margenIzq: Int, val margenArriba: Int, val margenDer: Int, val margenAbajo: Int,
        val calidad: Float           // 0..1
    ) {
        val ancho: Int get() = der - izq
        val alto: Int get() = abajo - arriba
    }

    /**
     * milisegundos is the elapsed time of the call; the early return for small images reports 0.
     */
    data class Resultado(
        val regiones: List<Region>,
        val confianza: Float,       // 0..1 de confiar en el troceo
        val nota: String,
        val milisegundos: Long
    )

    /**
     * Coherence is (λ1−λ2)/(λ1+λ2) of the summed tensor, so it lies in 0..1; cells below this
     * value are not ridge texture.
     */
    private const val COH_MIN = 0.35f

    /**
     * Precondition: gris holds at least ancho*alto values in row-major order; images under 64
     * pixels on either side give an empty result.
     */
    fun separar(gris: FloatArray, ancho: Int, alto: Int, margen: Float = 0.08f): Resultado {
        val inicio = System.nanoTime()
        require(gris.size >= ancho * alto)
        if (ancho < 64 || alto < 64) {
            return Resultado(emptyList(), 0f, "Imagen demasiado peque\u00f1a.", 0)
        }

        // --- Reducción ---
        val factor = max(1, ceil(max(ancho, alto) / 2200.0).toInt())
        // Example: a 4000×3000 image gives factor ceil(4000/2200)=2, so w=2000 and h=1500;
        // leftover edge pixels are dropped by the integer division.
        val w = ancho / factor
        val h = alto / factor
        val g = if (factor != 1) reducir(gris, ancho, alto, factor) else gris

        // Cell side in working pixels. With w=2000: round(12.5)=13, bw=153, bh=115, n=17595;
        // pixels past bw*tam or bh*tam belong to no cell.
        val tam = max(8, (max(w, h) / 160f).roundToInt())
        val bw = w / tam
        val bh = h / tam
        val n = bw * bh

        // A 3×3 blur minus a further 9×9 blur of it is a band-pass, so hp is large where
        // ridge-scale detail exists and small on flat or slowly shaded areas.
        val suave = caja(g, w, h, 1)
        val suaveMucho = caja(suave, w, h, 4)

        val energia = DoubleArray(n); val Jxx = DoubleArray(n)
        val Jyy = DoubleArray(n); val Jxy = DoubleArray(n)
        // Stopping at h−1 and w−1 keeps i±1 and i±w inside the image, and stopping at bh*tam and
        // bw*tam keeps the cell index b below n.
        val yFin = minOf(h - 1, bh * tam)
        for (y in 1 until yFin) {
            val by = y / tam
            val xFin = minOf(w - 1, bw * tam)
            for (x in 1 until xFin) {
                val i = y * w + x
                val hp = suave[i] - suaveMucho[i]
                val gx = suave[i + 1] - suave[i - 1]
                val gy = suave[i + w] - suave[i - w]
                val b = by * bw + x / tam
                energia[b] += (hp * hp).toDouble()
                Jxx[b] += (gx * gx).toDouble()
                Jyy[b] += (gy * gy).toDouble()
                Jxy[b] += (gx * gy).toDouble()
            }
        }
        val area = (tam * tam).toDouble()
        val e = FloatArray(n) { (energia[it] / area).toFloat() }
        val coh = FloatArray(n)
        // Each cell's coherence sums the tensors of its 3×3 cell neighbourhood; cells with almost
        // no gradient keep coherence 0.
        for (cy in 0 until bh) for (cx in 0 until bw) {
            var jxx = 0.0; var jyy = 0.0; var jxy = 0.0
            for (dy in -1..1) for (dx in -1..1) {
                val nx = cx + dx; val ny = cy + dy
                if (nx < 0 || ny < 0 || nx >= bw || ny >= bh) continue
                val nb = ny * bw + nx; jxx += Jxx[nb]; jyy += Jyy[nb]; jxy += Jxy[nb]
            }
            val tr = jxx + jyy
            if (tr > 1e-9) coh[cy * bw + cx] =
                (sqrt((jxx - jyy) * (jxx - jyy) + 4 * jxy * jxy) / tr).toFloat()
        }

        // ============== Máscara de textura: umbral global ==============
        val logE = FloatArray(n) { ln(e[it] + 1e-3f) }
        // Otsu runs on log energy; the second value is the gap between the two class means in log
        // units, so ln 4 means the classes differ by at least a factor of 4 in energy.
        val umbralOtsu = otsu(logE)
        // With a clear split the Otsu threshold is converted back from log space; otherwise a
        // quarter of the 90th-percentile energy is used. Either way the threshold is at least 4.
        val umbralA = if (umbralOtsu.second >= ln(4.0f))
            max(exp(umbralOtsu.first), 4.0f)
        else max(4.0f, percentil(e, 0.9f) * 0.25f)
        val maskRaw = BooleanArray(n) { e[it] >= umbralA && coh[it] >= COH_MIN }

        // Dilation then erosion with radius 1 is a closing that bridges one-cell gaps; holes not
        // touching the border and no larger than 10% of all cells are then filled.
        val cierre = dilatar(maskRaw, bw, bh, 1)
        val mask = erosionar(cierre, bw, bh, 1)
        rellenarHuecos(mask, bw, bh, (n * 0.10f).toInt())

        // Eroding to cores breaks thin necks between touching fingers; radius 2 is used only when
        // the grid is at least 60 cells in both directions.
        val nucleoRadio = if (minOf(bw, bh) >= 60) 2 else 1
        val nucleo = erosionar(mask, bw, bh, nucleoRadio)
        val etiquetasN = etiquetar(nucleo, bw, bh)
        val labN = etiquetasN.lab
        val tamN = IntArray(etiquetasN.n + 1)
        for (v in labN) if (v > 0) tamN[v]++

        // Crecimiento de los núcleos dentro de la máscara, hasta nucleoRadio + 1 celdas
        val lab = IntArray(n); val dist = IntArray(n) { Int.MAX_VALUE }
        val cola = IntArray(n); var qh = 0; var qt = 0
        // Only cores of at least 6 cells seed regions; smaller cores and mask cells not reached by
        // growth keep label 0 and count as background.
        for (i in 0 until n) if (labN[i] > 0 && tamN[labN[i]] >= 6) {
            lab[i] = labN[i]; dist[i] = 0; cola[qt++] = i
        }
        // Breadth-first growth: a cell is labelled before it is queued, so each cell enters the
        // queue once and cola of size n cannot overflow; where cores compete, the one reaching a
        // cell first keeps it.
        while (qh < qt) {
            val c = cola[qh++]
            if (dist[c] >= nucleoRadio + 1) continue
            val cx = c % bw; val cy = c / bw
            for (dy in -1..1) for (dx in -1..1) {
                if (dx == 0 && dy == 0) continue
                val nx = cx + dx; val ny = cy + dy
                if (nx < 0 || ny < 0 || nx >= bw || ny >= bh) continue
                val ni = ny * bw + nx
                if (!mask[ni] || lab[ni] != 0) continue
                lab[ni] = lab[c]; dist[ni] = dist[c] + 1; cola[qt++] = ni
            }
        }

        // Inclusive cell bounding box plus the indices of the cells it holds.
        class Caja(var x0: Int, var y0: Int, var x1: Int, var y1: Int, val celdas: MutableList<Int>)

        val porDedo = HashMap<Int, Caja>()
        for (i in 0 until n) if (lab[i] != 0) {
            val x = i % bw; val y = i / bw
            val c = porDedo.getOrPut(lab[i]) { Caja(x, y, x, y, mutableListOf()) }
            c.x0 = min(c.x0, x); c.y0 = min(c.y0, y)
            c.x1 = max(c.x1, x); c.y1 = max(c.y1, y)
            c.celdas.add(i)
        }

        // ----------------- Cortes de fusión por valle -----------------

        fun cortar(bw: Int, bh: Int, out: ArrayList<Caja>, c: Caja, prof: Int) {
            // Tries a vertical cut (eje 0, by column) before a horizontal one and recurses on both
            // halves with recomputed boxes; depth is limited to 3, so one blob yields at most 8
            // pieces.
            if (prof < 3) for (eje in 0..1) {
                val corte = buscarCorte(c.celdas, c.x0, c.y0, c.x1, c.y1, bw, eje)
                if (corte != null) {
                    val a = ArrayList<Int>(); val b = ArrayList<Int>()
                    for (i in c.celdas) {
                        val pos = if (eje == 0) i % bw else i / bw
                        if (pos < corte) a.add(i) else b.add(i)
                    }
                    for (parte in listOf(a, b)) {
                        if (parte.isEmpty()) continue
                        var x0 = bw; var y0 = bh; var x1 = 0; var y1 = 0
                        for (i in parte) {
                            val x = i % bw; val y = i / bw
                            x0 = min(x0, x); y0 = min(y0, y); x1 = max(x1, x); y1 = max(y1, y)
                        }
                        cortar(bw, bh, out, Caja(x0, y0, x1, y1, parte), prof + 1)
                    }
                    return
                }
            }
            // Reached when no axis has a valley or the depth limit is hit.
            out.add(c)
        }

        val candidatas = ArrayList<Caja>()
        for (c in porDedo.values) cortar(bw, bh, candidatas, c, 0)
        // Example: n=17595 gives max(25, 105)=105 cells as the minimum size.
        val minCeldas = max(25, (n * 0.006f).toInt())
        val maxTam = candidatas.maxOfOrNull { it.celdas.size } ?: 0

        data class Cand(val c: Caja, val q: Float)
        val candidatos = ArrayList<Cand>()
        for (c in candidatas) {
            val tam2 = c.celdas.size
            val cw = c.x1 - c.x0 + 1; val ch = c.y1 - c.y0 + 1
            val aspecto = cw.toFloat() / ch
            /**
             * Candidates are dropped when tiny, under 20% of the largest candidate, with
             * width/height outside 0.25..4, or filling under 35% of their box.
             */
            if (tam2 < minCeldas) continue
            if (tam2 < maxTam * 0.20f) continue
            if (aspecto < 0.25f || aspecto > 4.0f) continue
            if (tam2.toFloat() / (cw * ch) < 0.35f) continue
            var sumQ = 0f
            for (i in c.celdas) sumQ += coh[i]
            candidatos.add(Cand(c, sumQ / tam2))
        }
        // Sorts by horizontal box centre so the regions come out left to right.
        if (candidatos.size > 1) candidatos.sortBy { (it.c.x0 + it.c.x1) / 2f }

        val regiones = ArrayList<Region>()
        for (cand in candidatos) {
            val c = cand.c; val q = cand.q
            // Cell indices scale back by tam*factor. Example: tam 13, factor 2, x1=20 gives
            // der=21*26=546, clamped to ancho.
            val izq = c.x0 * tam * factor; val arr = c.y0 * tam * factor
            val der = minOf(ancho, (c.x1 + 1) * tam * factor)
            val aba = minOf(alto, (c.y1 + 1) * tam * factor)
            // The margin is a fraction of the longer side: a 400×600 box with margen 0.08 gets
            // m=48 on every side.
            val m = (max(der - izq, aba - arr) * margen).roundToInt()
            regiones.add(
                Region(
                    izq, arr, der, aba,
                    max(0, izq - m), max(0, arr - m),
                    min(ancho, der + m), min(alto, aba + m),
                    q
                )
            )
        }

        // Confianza: calidad media de las regiones frente a la coherencia
        // media del fondo (celdas sin dedo asignado).
        var fondo = 0f; var fn = 0
        // Cells in rejected candidates keep a nonzero label, so only unlabelled cells form the
        // background average.
        for (i in 0 until n) if (lab[i] == 0) { fondo += coh[i]; fn++ }
        val cohFondo = if (fn > 0) fondo / fn else 0f
        val qMed = if (regiones.isEmpty()) 0f else regiones.map { it.calidad }.average().toFloat()
        // Maps the quality gap to 0..1, saturating at 0.40. Example: qMed 0.7, cohFondo 0.4 gives
        // 0.75, so conf = 0.35+0.65*0.75 = 0.8375, "alta".
        val confBase = ((qMed - cohFondo) / 0.40f).coerceIn(0f, 1f)
        var conf = if (regiones.isEmpty()) 0f else (0.35f + 0.65f * confBase)
        // More than five regions scales confidence by 0.6; the example above drops to 0.5025,
        // "media".
        if (regiones.size > 5) conf *= 0.60f
        val nivel = if (regiones.isEmpty()) "" else
            if (conf >= 0.75f) "alta" else if (conf >= 0.50f) "media" else "baja"
        val nota = if (regiones.isEmpty())
            "No se encontr\u00f3 textura de crestas: no hay huellas visibles o la foto est\u00e1 desenfocada."
        else if (regiones.size == 1) "Se encontr\u00f3 1 huella (confianza $nivel)."
        else if (regiones.size > 5) "Se encontraron ${regiones.size} zonas con textura: " +
            "m\u00e1s de las esperadas, revise el resultado (confianza $nivel)."
        else "Se encontraron ${regiones.size} huellas, ordenadas de izquierda a derecha " +
            "(confianza $nivel)."

        val ms = (System.nanoTime() - inicio) / 1_000_000
        return Resultado(regiones, conf, nota, ms)
    }

    /**
     * Builds the cell-count profile of a blob along one axis, smooths it with weights 1,2,1 and
     * returns the absolute column or row of the deepest valley, or null.
     */
    private fun buscarCorte(
        celdas: List<Int>, x0: Int, y0: Int, x1: Int, y1: Int, bw: Int, eje: Int
    ): Int? {
        val lenEje = (if (eje == 0) x1 - x0 else y1 - y0) + 1
        val lenOtro = (if (eje == 0) y1 - y0 else x1 - x0) + 1
        // Axes shorter than 8 cells are never split; when 2*margen reaches lenEje the search range
        // below is empty and null is returned.
        if (lenEje < 8) return null
        val perfil = FloatArray(lenEje)
        for (i in celdas) {
            val pos = if (eje == 0) i % bw - x0 else i / bw - y0
            perfil[pos]++
        }
        val sm = FloatArray(lenEje)
        for (i in 0 until lenEje) {
            val a = perfil[maxOf(0, i - 1)]; val b = perfil[i]
            val c = perfil[minOf(lenEje - 1, i + 1)]
            sm[i] = (a + 2 * b + c) / 4f
        }
        // Example: lenOtro=20 gives margen max(4,5)=5 and minPico max(3,4)=4 cells.
        val margen = maxOf(4, (lenOtro * 0.25f).roundToInt())
        var best: Int? = null; var bestRatio = 0.65f
        val minPico = maxOf(3f, lenOtro * 0.20f)
        for (i in margen until (lenEje - margen)) {
            var izqMax = 0f; for (j in 0..i) if (sm[j] > izqMax) izqMax = sm[j]
            var derMax = 0f; for (j in i until lenEje) if (sm[j] > derMax) derMax = sm[j]
            val pico = minOf(izqMax, derMax)
            val ratio = sm[i] / maxOf(1e-6f, pico)
            // A valley qualifies when it is at most 0.65 of the lower of the highest peaks on
            // either side and at least minPico below it; the lowest ratio wins, with ties going to
            // the later position.
            if (ratio <= bestRatio && pico - sm[i] >= minPico) { bestRatio = ratio; best = i }
        }
        return best?.let { if (eje == 0) x0 + it else y0 + it }
    }

    // ----------------- Utilidades -----------------

    private class Etiquetas(val lab: IntArray, val n: Int)

    /**
     * Averages each f×f block; rows and columns past nw*f or nh*f are discarded.
     */
    private fun reducir(src: FloatArray, w: Int, h: Int, f: Int): FloatArray {
        val nw = w / f; val nh = h / f
        val out = FloatArray(nw * nh); val inv = 1f / (f * f)
        for (y in 0 until nh) for (x in 0 until nw) {
            var s = 0f
            for (dy in 0 until f) { val base = (y * f + dy) * w + x * f; for (dx in 0 until f) s += src[base + dx] }
            out[y * nw + x] = s * inv
        }
        return out
    }

    /**
     * Separable (2r+1)-wide box mean using running sums, horizontal pass into t then vertical;
     * clamped indices repeat the edge pixel, so the output keeps the input size.
     */
    private fun caja(src: FloatArray, w: Int, h: Int, r: Int): FloatArray {
        val n = w * h; val t = FloatArray(n); val out = FloatArray(n); val inv = 1f / (2 * r + 1)
        for (y in 0 until h) { var s = 0f
            for (x in -r..r) s += src[(x.coerceIn(0, w - 1)) + y * w]
            for (x in 0 until w) { t[x + y * w] = s * inv
                s += src[(minOf(w - 1, x + r + 1)) + y * w] - src[(maxOf(0, x - r)) + y * w] } }
        for (x in 0 until w) { var s = 0f
            for (y in -r..r) s += t[x + (y.coerceIn(0, h - 1)) * w]
            for (y in 0 until h) { out[x + y * w] = s * inv
                s += t[x + (minOf(h - 1, y + r + 1)) * w] - t[x + (maxOf(0, y - r)) * w] } }
        return out
    }

    /**
     * Builds a 128-bin histogram over min..max, picks the bin maximising between-class variance
     * and returns its centre plus the class-mean gap in value units; constant input returns (min,
     * 0).
     */
    private fun otsu(v: FloatArray): Pair<Float, Float> {
        var mn = Float.MAX_VALUE; var mx = -Float.MAX_VALUE
        for (x in v) { if (x < mn) mn = x; if (x > mx) mx = x }
        val rango = mx - mn; if (rango < 1e-6f) return mn to 0f
        val bins = 128; val h = IntArray(bins)
        for (x in v) h[(((x - mn) / rango) * (bins - 1)).toInt()]++
        val total = v.size
        var sumTotal = 0.0
        for (i in 0 until bins) sumTotal += i.toDouble() * h[i]
        var sumB = 0.0; var wB = 0; var varMax = -1.0
        var umbral = 0; var mB_sel = 0.0; var mF_sel = 0.0
        for (t in 0 until bins) {
            wB += h[t]; if (wB == 0) continue
            val wF = total - wB; if (wF == 0) break
            sumB += t.toDouble() * h[t]
            val mB = sumB / wB; val mF = (sumTotal - sumB) / wF
            val vari = wB.toDouble() * wF * (mB - mF) * (mB - mF)
            if (vari > varMax) { varMax = vari; umbral = t; mB_sel = mB; mF_sel = mF }
        }
        val paso = rango / (bins - 1)
        return (mn + (umbral + 0.5f) * paso) to (paso * (mF_sel - mB_sel)).toFloat()
    }

    /**
     * Sorts a copy and takes index floor((size−1)*frac); 100 values at 0.9 give index 89.
     */
    private fun percentil(v: FloatArray, frac: Float): Float {
        if (v.isEmpty()) return 0f
        val s = v.copyOf(); s.sort()
        return s[((s.size - 1) * frac).toInt()]
    }

    private fun dilatar(m: BooleanArray, w: Int, h: Int, r: Int): BooleanArray {
        val out = BooleanArray(m.size)
        for (y in 0 until h) for (x in 0 until w) {
            var hit = false
            loop@ for (dy in -r..r) for (dx in -r..r) {
                val nx = x + dx; val ny = y + dy
                if (nx in 0 until w && ny in 0 until h && m[ny * w + nx]) { hit = true; break@loop }
            }
            out[y * w + x] = hit
        }
        return out
    }

    /**
     * Cells outside the grid count as false, so every mask cell within r of the border is cleared.
     */
    private fun erosionar(m: BooleanArray, w: Int, h: Int, r: Int): BooleanArray {
        val out = BooleanArray(m.size)
        for (y in 0 until h) for (x in 0 until w) {
            var all = true
            loop@ for (dy in -r..r) for (dx in -r..r) {
                val nx = x + dx; val ny = y + dy
                if (nx !in 0 until w || ny !in 0 until h || !m[ny * w + nx]) { all = false; break@loop }
            }
            out[y * w + x] = all
        }
        return out
    }

    /**
     * Edits m in place, filling 4-connected background components that avoid the border and have
     * at most maxHueco cells.
     */
    private fun rellenarHuecos(m: BooleanArray, w: Int, h: Int, maxHueco: Int) {
        val n = m.size
        val inv = BooleanArray(n) { !m[it] }
        val etiquetasInv = etiquetar(inv, w, h, conectividad8 = false)
        val labInv = etiquetasInv.lab
        val numHuecos = etiquetasInv.n
        val tam = IntArray(numHuecos + 1); val touch = BooleanArray(numHuecos + 1)
        for (y in 0 until h) for (x in 0 until w) {
            val v = labInv[y * w + x]
            if (v != 0) { tam[v]++; if (x == 0 || y == 0 || x == w - 1 || y == h - 1) touch[v] = true }
        }
        for (i in 0 until n) {
            val v = labInv[i]; if (v > 0 && !touch[v] && tam[v] <= maxHueco) m[i] = true
        }
    }

    /**
     * Depth-first flood fill using cola as a stack; labels run 1..n in row-major order of each
     * component's first cell, and a cell is labelled before being pushed so the stack never
     * exceeds m.size.
     */
    private fun etiquetar(m: BooleanArray, w: Int, h: Int, conectividad8: Boolean = true): Etiquetas {
        val lab = IntArray(m.size); val cola = IntArray(m.size); var n = 0
        for (i in m.indices) {
            if (!m[i] || lab[i] != 0) continue
            n++; var qt = 0; cola[qt++] = i; lab[i] = n
            while (qt > 0) {
                val c = cola[--qt]; val cx = c % w; val cy = c / w
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx == 0 && dy == 0) continue
                    if (!conectividad8 && dx != 0 && dy != 0) continue
                    val nx = cx + dx; val ny = cy + dy
                    if (nx !in 0 until w || ny !in 0 until h) continue
                    val ni = ny * w + nx
                    if (m[ni] && lab[ni] == 0) { lab[ni] = n; cola[qt++] = ni }
                }
            }
        }
        return Etiquetas(lab, n)
    }
}
