package com.lanlenix.optihuella

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Detector de problemas de calidad en la foto de una huella.
 *
 * Mide nitidez, contraste, cobertura del óvalo, zonas quemadas por reflejo,
 * ruido, huecos sin crestas y centrado, y devuelve un [Report] con los
 * problemas detectados (severidad y consejo para el usuario) más las métricas
 * crudas para debug.
 */
object QualityReport {

    // ── hallazgos ────────────────────────────────────────────────────────────

    /** Severidad ordenable: [Report.worst] da la del peor hallazgo. */
    enum class Severity { LEVE, MODERADO, GRAVE }

    /** Problemas que la app sabe nombrar y con los que tiene consejos. */
    enum class Problem(val title: String) {
        /**
         * Declaration order breaks severity ties when findings are sorted, so reordering entries
         * reorders the summary.
         */
        DESENFOQUE("Desenfoque"),
        POCO_CONTRASTE("Poco contraste"),
        POCA_COBERTURA("Poca cobertura"),
        REFLEJO("Reflejos / zonas quemadas"),
        RUIDO("Ruido (grano)"),
        HUECOS("Huecos en la huella"),
        DESCENTRADO("Huella descentrada"),
    }

    data class Finding(
        val problem: Problem,
        val severity: Severity,
        /** Valor medido, para debug/logs. */
        val value: Float,
        /** Qué se vio (lo que ve el usuario). */
        val message: String,
        /** Qué hacer/cambiar (lo que el usuario tiene que conseguir). */
        val advice: String,
    )

    data class Measures(
        val acutance: Float,
        val contrast: Float,
        val coverage: Float,
        val burned: Float,
        val noiseSigma: Float,
        val snr: Float,
        val noiseRelative: Float,
        val ridgePeriod: Float,    // px
        val holeFraction: Float,
        val holeCount: Int,
        val offsetX: Float,        // -1..1 (derecha positivo)
        val offsetY: Float,        // -1..1 (abajo positivo)
    ) {
        val offset: Float get() = sqrt(offsetX * offsetX + offsetY * offsetY)
    }

    class Report(
        val findings: List<Finding>,
        /** Métricas crudas; null cuando no se encontró huella (ni se mide nada más). */
        val measures: Measures?,
    ) {
        val ok: Boolean get() = findings.isEmpty()

        /** Severidad del peor hallazgo, o null si está bien. */
        val worst: Severity? get() = findings.maxByOrNull { it.severity }?.severity

        fun has(p: Problem): Boolean = findings.any { it.problem == p }

        /** Resumen legible de los hallazgos, uno por línea. */
        fun summary(): String =
            if (ok) "La huella se ve bien."
            else findings.joinToString("\n") { "• ${it.message} ${it.advice}" }
    }

    // ── análisis sobre la foto ───────────────────────────────────────────────

    /** Conveniencia sobre [FingerprintProcessor.Prepared]; el gris debe tener su mismo tamaño. */
    fun analyze(gray: GrayImage, p: FingerprintProcessor.Prepared): Report {
        require(gray.width == p.w && gray.height == p.h) {
            "El gris debe tener el tama\u00f1o de Prepared (${p.w}x${p.h})"
        }
        return analyze(p.w, p.h, gray.pixels, p.norm, p.mask)
    }

    /**
     * Mide todo sobre arrays ya alineados: [gray] (luminancia 0..255 cruda,
     * sin normalizar), [norm] (ridge-map normalizado con signo), [mask]
     * (huella detectada, > 0.5 adentro).
     */
    fun analyze(w: Int, h: Int, gray: FloatArray, norm: FloatArray, mask: FloatArray): Report {
        val n = w * h
        // Arrays may be longer than w*h; only the first n entries are read.
        require(gray.size >= n && norm.size >= n && mask.size >= n) {
            "Arrays m\u00e1s peque\u00f1os que ${w}x$h"
        }

        // — zona 1: el óvalo de captura y la huella dentro —
        val inMask = BooleanArray(n) { mask[it] > 0.5f }
        val inOval = BooleanArray(n)
        val ocx = w / 2f
        val ocy = h / 2f
        var burned = 0
        var ovalCount = 0
        var core = 0
        var coreMask = 0
        var maskCount = 0
        var maskSumX = 0.0
        var maskSumY = 0.0
        for (y in 0 until h) {
            // These are pixel-centre coordinates, -1..1 across the image. With w = 100, x = 0
            // gives (0.5 − 50) / 50 = −0.99, so r2 < 1 is the ellipse inscribed in the frame.
            val ny = (y + 0.5f - ocy) / ocy
            for (x in 0 until w) {
                val nx = (x + 0.5f - ocx) / ocx
                val r2 = nx * nx + ny * ny
                val i = y * w + x
                if (r2 < 1f) {
                    inOval[i] = true
                    ovalCount++
                    if (gray[i] >= QualityThresholds.SATURATED_LEVEL) burned++
                }
                // The core is the inner ellipse r2 < 0.6, about 77 % of the semi-axes; coverage is
                // the share of it inside the mask.
                if (r2 < 0.6f) {
                    core++
                    if (inMask[i]) coreMask++
                }
                if (inMask[i]) {
                    maskCount++
                    maskSumX += nx
                    maskSumY += ny
                }
            }
        }
        // The max(1, …) guards avoid division by zero on an empty oval or core.
        val burnedFraction = burned / max(1, ovalCount).toFloat()
        val coverage = coreMask / max(1, core).toFloat()

        // Con menos del 2 % de la imagen en la máscara no hay huella: el resto
        // de las medidas no significa nada, así que solo se informa eso (y el
        // reflejo, si lo hay).
        if (maskCount < n / 50) {
            // The result then has null measures and only the no-fingerprint finding, plus glare
            // when present.
            val f = mutableListOf(
                Finding(
                    Problem.POCA_COBERTURA,
                    Severity.GRAVE,
                    coverage,
                    "No se encontró huella en la foto.",
                    "Coloca la yema dentro del óvalo, enciende la linterna y enfoca tocando la pantalla.",
                ),
            )
            if (burnedFraction > QualityThresholds.REPORT_BURNED_MAX) {
                f += burnedFinding(burnedFraction)
            }
            return Report(f, null)
        }

        // — zona 2: señal vs ruido de la foto dentro de la huella —
        val r = max(3, min(w, h) / 45)
        val scratch = FloatArray(n)
        val low = FloatArray(n)
        VisionMath.boxBlur(gray, low, scratch, w, h, r)
        VisionMath.boxBlur(low, low, scratch, w, h, r)
        val noiseSigma = VisionMath.noiseSigma(gray, w, h, inMask)
        var varSum = 0.0
        var meanSum = 0.0
        var m = 0
        for (i in 0 until n) {
            if (inMask[i]) {
                val g = gray[i]
                val d = g - low[i]
                varSum += d * d
                meanSum += g
                m++
            }
        }
        val mCount = max(m, 1).toDouble()
        // al residuo respecto del blur se le resta la varianza del ruido.
        val featureSigma = sqrt(max(0.0, varSum / mCount - noiseSigma * noiseSigma)).toFloat()
        // This holds the mean mask brightness, at least 1. featureSigma 6 over a mean of 120 gives
        // contrast 0.05.
        val graySigma = max(1.0, meanSum / mCount).toFloat()
        val contrast = featureSigma / graySigma
        // Noise is floored at 0.1 so a noiseless image still gives a finite SNR.
        val snr = featureSigma / max(0.1f, noiseSigma)

        val period = ridgePeriod(w, h, norm, inMask)
        val noiseRelative = noiseSigma / graySigma

        // — métricas ancla: nitidez y huecos —
        val acutance = acutance(w, h, gray, inMask, period)
        val (holeFraction, holeCount) = holes(w, h, inMask, inOval, gray)

        val measures = Measures(
            acutance = acutance,
            contrast = contrast,
            coverage = coverage,
            burned = burnedFraction,
            noiseSigma = noiseSigma,
            snr = snr,
            noiseRelative = noiseRelative,
            ridgePeriod = period,
            holeFraction = holeFraction,
            holeCount = holeCount,
            offsetX = (maskSumX / maskCount).toFloat(),
            offsetY = (maskSumY / maskCount).toFloat(),
        )

        // — veredicto: orden de peor a mejor —
        val findings = mutableListOf<Finding>()

        // Desenfoque: poca nitidez junto con poco contraste; sin desenfoque,
        // un contraste bajo es otro problema.
        val blurry = acutance < QualityThresholds.REPORT_ACUTANCE_MIN &&
            contrast < QualityThresholds.REPORT_BLUR_CONTRAST_GATE
        // Blur needs both low acutance and contrast under 0.06. Low contrast is reported only when
        // the photo is not blurry, so the two findings never appear together.
        if (blurry) {
            findings += Finding(
                Problem.DESENFOQUE,
                sevLow(acutance, QualityThresholds.REPORT_ACUTANCE_MIN, 0.97f, 0.92f),
                acutance,
                "La foto salió desenfocada: los bordes de las crestas se ven borrosos.",
                "Toca la pantalla sobre la yema para enfocar, aleja un poco el teléfono " +
                    "si está muy cerca y no te muevas al disparar.",
            )
        }

        if (!blurry && contrast < QualityThresholds.REPORT_CONTRAST_MIN) {
            findings += Finding(
                Problem.POCO_CONTRASTE,
                sevLow(contrast, QualityThresholds.REPORT_CONTRAST_MIN, 0.75f, 0.5f),
                contrast,
                "Las crestas tienen poco contraste con los valles.",
                "Enciende la linterna, limpia la yema y la lente, y evita una luz fuerte de frente.",
            )
        }

        if (coverage < QualityThresholds.REPORT_COVERAGE_MIN) {
            findings += Finding(
                Problem.POCA_COBERTURA,
                sevLow(coverage, QualityThresholds.REPORT_COVERAGE_MIN, 0.75f, 0.45f),
                coverage,
                "La huella solo ocupa el ${pct(coverage)} del centro del óvalo.",
                "Acerca el dedo hasta que la yema llene el óvalo.",
            )
        }

        if (burnedFraction > QualityThresholds.REPORT_BURNED_MAX) {
            findings += burnedFinding(burnedFraction)
        }

        // noiseRelative 0.07 is 1.75 times the threshold, so MODERADO; above 0.1 it is GRAVE.
        if (noiseRelative > QualityThresholds.REPORT_NOISE_MAX) {
            findings += Finding(
                Problem.RUIDO,
                sevHigh(noiseRelative, QualityThresholds.REPORT_NOISE_MAX, 1.6f, 2.5f),
                noiseRelative,
                "La imagen tiene mucho grano (ruido: ${pct(noiseRelative)} del brillo).",
                "Usa más luz (linterna) para que la cámara no tenga que subir la sensibilidad.",
            )
        }

        if (measures.holeFraction > QualityThresholds.REPORT_HOLES_MAX) {
            findings += Finding(
                Problem.HUECOS,
                sevHigh(measures.holeFraction, QualityThresholds.REPORT_HOLES_MAX, 3f, 8f),
                measures.holeFraction,
                "Hay ${if (measures.holeCount == 1) "1 zona" else "${measures.holeCount} zonas"} " +
                    "sin crestas dentro de la huella (${pct(measures.holeFraction)} de su área).",
                "Puede ser suciedad, piel seca o una cicatriz: limpia y seca la yema y la " +
                    "lente, y repite la foto.",
            )
        }

        // Offset is in oval half-axes: above 0.352 it is MODERADO, above 0.528 GRAVE.
        if (measures.offset > QualityThresholds.REPORT_OFFSET_MAX) {
            findings += Finding(
                Problem.DESCENTRADO,
                sevHigh(measures.offset, QualityThresholds.REPORT_OFFSET_MAX, 1.6f, 2.4f),
                measures.offset,
                "La huella está desplazada hacia ${direction(measures.offsetX, measures.offsetY)}.",
                "Centra la yema en el óvalo antes de disparar.",
            )
        }

        // Worst severity comes first; ties follow the Problem declaration order, which also fixes
        // the line order of summary().
        findings.sortWith(compareByDescending<Finding> { it.severity }.thenBy { it.problem.ordinal })
        return Report(findings, measures)
    }

    private fun burnedFinding(burned: Float) = Finding(
        Problem.REFLEJO,
        sevHigh(burned, QualityThresholds.REPORT_BURNED_MAX, 3f, 6f),
        burned,
        "Hay zonas quemadas por reflejo (${pct(burned)} del óvalo): ahí no se ven las crestas.",
        "Inclina un poco el dedo o aleja la linterna, y seca la yema si está húmeda o con crema.",
    )

    /**
     * The value is rounded to a whole percent: 0.046 gives "5 %".
     */
    private fun pct(v: Float) = "${(v * 100f).roundToInt()} %"

    /** Dirección del corrimiento de la huella, para decirle al usuario hacia dónde corregir. */
    private fun direction(ox: Float, oy: Float): String {
        // A zero component reads as izquierda or arriba.
        val horizontal = if (ox > 0f) "la derecha" else "la izquierda"
        val vertical = if (oy > 0f) "abajo" else "arriba"
        return when {
            // corrimiento claramente de un eje
            abs(ox) > abs(oy) * 2f -> horizontal
            // One axis wins only when it is more than twice the other: (0.3, 0.1) is horizontal
            // only, (0.3, 0.2) gives both.
            abs(oy) > abs(ox) * 2f -> vertical
            else -> "$vertical y a $horizontal"
        }
    }

    /** Métrica "más es mejor": apurado cuando `v < thr`. Ratios en la zona de borde son leves. */
    private fun sevLow(v: Float, thr: Float, moderate: Float, grave: Float): Severity = when {
        // The grave bound is checked first, so it must be below the moderate bound. A ratio
        // exactly on a bound falls into the milder level.
        v / thr < grave -> Severity.GRAVE
        v / thr < moderate -> Severity.MODERADO
        else -> Severity.LEVE
    }

    /** Métrica "más es peor": apurado cuando `v > thr`. */
    private fun sevHigh(v: Float, thr: Float, moderate: Float, grave: Float): Severity = when {
        // The grave bound must be above the moderate one. Burned 0.07 over 0.02 is 3.5: above 3,
        // not above 6, so MODERADO.
        v / thr > grave -> Severity.GRAVE
        v / thr > moderate -> Severity.MODERADO
        else -> Severity.LEVE
    }

    // ── nitidez ──────────────────────────────────────────────────────────────

    /**
     * Nitidez relativa a la frecuencia de las crestas.
     *
     * La imagen se reduce por promedio de bloques para que el período de cresta
     * quede en unos [targetPeriod] píxeles (nunca se amplía). Sobre esa grilla se
     * compara la energía del gradiente entre celdas vecinas con la del residuo
     * respecto de un paso bajo de radio ~ un período, ambas sin la energía del
     * ruido, y se escala por el período de celda / 2π.
     *
     * Devuelve 0 si no hay período, si hay menos de 50 celdas medibles o si el
     * residuo es despreciable.
     */
    internal fun acutance(
        w: Int,
        h: Int,
        gray: FloatArray,
        zone: BooleanArray,
        period: Float,
        targetPeriod: Float = QualityThresholds.ACUTANCE_PERIOD,
    ): Float {
        if (period <= 0f) return 0f
        // The factor is capped at 1 so the grid is only ever shrunk. A period of 24 px gives f =
        // 0.5; 8 px gives f = 1.
        val f = minOf(1f, targetPeriod / period)
        val sw = maxOf(8, (w * f).roundToInt())
        val sh = maxOf(8, (h * f).roundToInt())
        // promedio por bloques; cada celda cubre al menos un píxel.
        val cells = FloatArray(sw * sh)
        val x0 = IntArray(sw)
        val x1 = IntArray(sw)
        for (cx in 0 until sw) {
            // Long arithmetic keeps cx * w from overflowing Int on very wide images.
            x0[cx] = (cx * w.toLong() / sw).toInt()
            // When sw exceeds w, boundaries can coincide. Forcing x1 > x0 keeps every cell
            // non-empty, so the cell average below never divides by zero.
            x1[cx] = max(x0[cx] + 1, ((cx + 1) * w.toLong() / sw).toInt())
        }
        for (cy in 0 until sh) {
            val y0 = (cy * h.toLong() / sh).toInt()
            val y1 = max(y0 + 1, ((cy + 1) * h.toLong() / sh).toInt())
            for (cx in 0 until sw) {
                var sum = 0f
                for (y in y0 until y1) {
                    for (x in x0[cx] until x1[cx]) {
                        sum += gray[y * w + x]
                    }
                }
                cells[cy * sw + cx] = sum / ((y1 - y0) * (x1[cx] - x0[cx]))
            }
        }
        // Each cell takes the mask value at its centre pixel, clamped to the last row and column.
        val cellMask = BooleanArray(sw * sh) { i ->
            zone[min(h - 1, ((i / sw + 0.5f) * h / sh).toInt()) * w +
                min(w - 1, ((i % sw + 0.5f) * w / sw).toInt())]
        }
        // This is the period in cell units: 24 px on a 400 px wide image shrunk to 200 cells gives
        // 12.
        val cellPeriod = period * sw / w
        // paso bajo: dos box blur de radio ~ un período de celda.
        val lo = maxOf(
            2,
            cellPeriod.roundToInt(),
        )
        val band = VisionMath.boxBlur(
            VisionMath.boxBlur(cells, sw, sh, lo),
            sw,
            sh,
            lo,
        )
        val bandNorm = VisionMath.noiseSigma(cells, sw, sh, cellMask)
        var maxSum = 0.0
        var minSum = 0.0
        var count = 0
        // Loops stop one short of the last row and column so i + 1 and i + sw stay in the grid and
        // i + 1 never wraps to the next row. A cell counts only if it and both neighbours are in
        // the mask.
        for (y in 0 until sh - 1) {
            for (x in 0 until sw - 1) {
                val i = y * sw + x
                if (!cellMask[i] || !cellMask[i + 1] || !cellMask[i + sw]) continue
                val v = cells[i]
                val bv = v - band[i]
                val dx = cells[i + 1] - v
                val dy = cells[i + sw] - v
                maxSum += bv * bv
                minSum += (dx * dx + dy * dy).toDouble()
                count++
            }
        }
        // Fewer than 50 comparable cells gives 0, which meets the acutance < 1.045 test of the
        // blur check.
        if (count < 50) return 0f
        // se resta la energía del ruido: σ² en el residuo y 4σ² en la suma de
        // las dos diferencias.
        val noise2 = (bandNorm * bandNorm).toDouble()
        val bandE = sqrt(
            maxOf(
                0.0,
                maxSum / count - noise2,
            ),
        )
        // Each forward difference subtracts two cells with independent noise, giving 2σ². dx² +
        // dy² adds two of them, hence 4σ².
        val gradE = sqrt(
            maxOf(
                0.0,
                minSum / count - noise2 * 4.0,
            ),
        )
        // con residuo despreciable no hay medida.
        if (bandE <= 0.3) return 0f
        // For a clean sinusoid of period P cells that the low-pass removes, gradient RMS is about
        // 2π/P times residual RMS. Scaling by P/2π therefore puts edges as sharp as the ridge
        // frequency allows near 1.
        return (gradE / bandE * cellPeriod / (2.0 * Math.PI)).toFloat()
    }

    // ── período de crestas ───────────────────────────────────────────────────

    /**
     * Período medio de las crestas, en píxeles de la foto, estimado por la tasa
     * de cambios cresta/valle de [norm] a lo largo de filas y columnas dentro de
     * [zone]. El umbral de cada estado es 0.35 veces el RMS de [norm] en la zona.
     *
     * Devuelve 0 si la zona tiene menos de 100 píxeles o si no hay cambios.
     */
    internal fun ridgePeriod(w: Int, h: Int, norm: FloatArray, zone: BooleanArray): Float {
        val n = w * h
        var sq = 0.0
        var m = 0
        for (i in 0 until n) {
            if (zone[i]) {
                val v = norm[i]
                sq += v * v
                m++
            }
        }
        if (m < 100) return 0f
        val cut = sqrt(sq / m).toFloat() * 0.35f

        // Cambios de estado por píxel medido, recorriendo [lines] líneas de [length] píxeles.
        fun rate(
            length: Int,
            lines: Int,
            idx: (a: Int, d: Int) -> Int,
        ): Float {
            var measured = 0L
            var crossings = 0L
            for (line in 0 until lines) {
                // último estado visto; 0 = ninguno o fuera de la huella, +1/-1 = sobre/bajo el corte.
                var last = 0
                for (d in 0 until length) {
                    val i = idx(line, d)
                    // Leaving the zone forgets the last state, so a gap in the mask never counts
                    // as a crossing.
                    if (!zone[i]) { last = 0; continue }
                    measured++
                    val v = norm[i]
                    val class_ = when {
                        v > cut -> 1
                        v < -cut -> -1
                        else -> 0
                    }
                    // Values within ±cut are counted as measured but neither change nor reset the
                    // state, so noise near zero adds no crossings.
                    if (class_ == 0) continue
                    if (last != 0 && class_ != last) crossings++
                    last = class_
                }
            }
            return if (measured > 0) crossings.toFloat() / measured else 0f
        }

        val h1 = rate(w, h) { lineP, depth -> lineP * w + depth }
        val v1 = rate(h, w) { lineP, depth -> depth * w + lineP }
        // Combining both axes cancels ridge orientation. Stripes of period P at angle θ change
        // state about 2|cosθ|/P times per pixel along rows and 2|sinθ|/P along columns, so hv is
        // near 2/P for any θ. With hv = 0.15 the result is 1.8 / 0.15 = 12 px.
        val hv = sqrt((h1 * h1 + v1 * v1).toDouble()).toFloat()
        // el período es inversamente proporcional a la tasa combinada de cambios.
        return if (hv > 0f) 1.8f / hv else 0f
    }

    // ── huecos / manchas ─────────────────────────────────────────────────────

    /**
     * Huecos dentro de la huella: regiones fuera de [zone] pero encerradas por
     * ella (cierre con box blur más lo que no se alcanza desde el borde de la
     * imagen sin cruzar la zona), dentro del óvalo, con un tamaño mínimo,
     * bordeadas casi del todo por huella y no mayormente claras.
     *
     * Devuelve (fracción del área de la huella cerrada en huecos, cantidad de
     * huecos).
     */
    private fun holes(
        w: Int,
        h: Int,
        zone: BooleanArray,
        inOval: BooleanArray,
        gray: FloatArray,
    ): Pair<Float, Int> {
        val n = w * h
        val r = max(3, min(w, h) / 14)
        val scratch = FloatArray(n)
        // cierre de la zona: dilatar (blur > 0) y luego erosionar (blur ≈ 1).
        val inner = FloatArray(n) { if (zone[it]) 1f else 0f }
        VisionMath.boxBlur(inner, inner, scratch, w, h, r)
        // Any pixel with zone inside its window becomes 1 (dilation). The next blur keeps only
        // pixels whose whole window was dilated (erosion). Thresholds just off 0 and 1 tolerate
        // float rounding in the blur sums.
        for (i in 0 until n) inner[i] = if (inner[i] > 1e-4f) 1f else 0f
        VisionMath.boxBlur(inner, inner, scratch, w, h, r)
        val filled = BooleanArray(n) { inner[it] > 0.9999f }
        // Closing must never drop an original zone pixel.
        for (i in 0 until n) if (zone[i]) filled[i] = true
        // relleno desde el borde de la imagen: lo que no se alcanza sin cruzar
        // la zona queda encerrado por ella.
        val reached = BooleanArray(n)
        val queue = IntArray(n)
        var qt = 0
        for (x in 0 until w) {
            qt = visit(x, zone, reached, queue, qt)
            qt = visit((h - 1) * w + x, zone, reached, queue, qt)
        }
        for (y in 0 until h) {
            qt = visit(y * w, zone, reached, queue, qt)
            qt = visit(y * w + w - 1, zone, reached, queue, qt)
        }
        var qi = 0
        while (qi < qt) {
            val j = queue[qi++]
            val x = j % w
            val y = j / w
            if (x > 0) qt = visit(j - 1, zone, reached, queue, qt)
            if (x < w - 1) qt = visit(j + 1, zone, reached, queue, qt)
            if (y > 0) qt = visit(j - w, zone, reached, queue, qt)
            if (y < h - 1) qt = visit(j + w, zone, reached, queue, qt)
        }
        // área de la huella cerrada; desde acá [filled] marca los candidatos a hueco.
        var mCount = 0
        for (i in 0 until n) {
            // Non-zone pixels the border fill never reached are enclosed by the zone and join the
            // closed area.
            if (!zone[i] && !reached[i]) filled[i] = true
            // mCount is taken before filled is narrowed, so it covers the whole closed fingerprint
            // including holes and is the denominator of the returned fraction.
            if (filled[i]) mCount++
            // un hueco es una zona sin cresta encerrada por la huella y dentro del óvalo.
            filled[i] = !zone[i] && filled[i] && inOval[i]
        }
        // With no closed area there are no holes, and the division by mCount below is avoided.
        if (mCount == 0) return 0f to 0
        // Minimum hole size is 0.6 % of the closed area, never under 4 px: mCount 50000 gives 300
        // px.
        val minArea = maxOf(
            4,
            (mCount * QualityThresholds.REPORT_HOLE_MIN_AREA).toInt(),
        )
        // flood-fill de cada mancha candidata: área, píxeles claros y vecinos
        // en la huella o fuera de ella.
        val visited = BooleanArray(n)
        var huecoPx = 0
        var huecos = 0
        for (start in 0 until n) {
            if (!filled[start] || visited[start]) continue
            var area = 0
            var borders = 0
            var border = 0
            var brights = 0
            // The queue is reused as a stack. Each pixel is marked visited before it is pushed, so
            // it never holds more than n entries.
            qt = 0
            queue[qt++] = start
            visited[start] = true
            while (qt > 0) {
                val j = queue[--qt]
                area++
                if (gray[j] >= 235f) brights++
                val x = j % w
                val y = j / w
                for (k in 0..3) {
                    val q = when (k) {
                        0 -> if (x > 0) j - 1 else -1
                        1 -> if (x < w - 1) j + 1 else -1
                        2 -> if (y > 0) j - w else -1
                        else -> if (y < h - 1) j + w else -1
                    }
                    // Sides on the image edge count as non-fingerprint border.
                    if (q < 0) { borders++; continue }
                    if (filled[q]) {
                        if (!visited[q]) {
                            visited[q] = true
                            queue[qt++] = q
                        }
                    } else if (zone[q]) {
                        // Counts are per pixel side, so one zone pixel touching the spot on two
                        // sides counts twice.
                        border++  // el hueco limita con la huella
                    } else {
                        borders++  // el hueco limita con algo que no es huella
                    }
                }
            }
            if (area < minArea) continue
            // un hueco real está rodeado de huella en al menos el 85 % de su borde.
            if (border < (border + borders) * 0.85f) continue
            // mancha mayormente clara (> 30 % de píxeles ≥ 235): no cuenta como hueco.
            if (brights > area * 0.30f) continue
            huecoPx += area
            huecos++
        }
        return (huecoPx / mCount.toFloat()) to huecos
    }

    /** Encola [j] si está fuera de la zona y no se alcanzó todavía; devuelve el nuevo final de la cola. */
    private fun visit(j: Int, zone: BooleanArray, reached: BooleanArray, queue: IntArray, qt: Int): Int {
        var tail = qt
        if (!zone[j] && !reached[j]) {
            reached[j] = true
            queue[tail++] = j
        }
        return tail
    }
}
