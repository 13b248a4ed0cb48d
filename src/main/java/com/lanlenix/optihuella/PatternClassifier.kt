package com.lanlenix.optihuella

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Clasifica el patrón de crestas de una huella.
 *
 * El método, en orden:
 *  1. Campo de orientaciones por bloques: tensor de gradientes (Sobel) promediado
 *     en cada bloque, con su coherencia.
 *  2. Suavizado vectorial del campo (coseno/seno de 2θ).
 *  3. Singularidades por el índice de Poincaré en la caja 2x2 de bloques,
 *     confirmadas con anillos alrededor de cada candidata: NÚCLEO con índice
 *     positivo, DELTA con índice negativo.
 *  4. Árbol de decisión según el número de núcleos y deltas. Cada resultado
 *     lleva su explicación, su confianza y si es solo probable.
 */
object PatternClassifier {

    enum class Clase(val nombre: String) {
        ARCO("Arco"),
        ARCO_EN_TIENDA("Arco en tienda"),
        PRESILLA("Presilla"),
        VERTICILO("Verticilo"),
        NO_DETERMINADO("No determinado")
    }

    enum class TipoSingular { NUCLEO, DELTA }

    /** Cómo se eligió el centro mostrado. */
    enum class TipoCentro { NUCLEO, PUNTO_MEDIO_NUCLEOS, MAXIMA_CURVATURA, CENTRO_MASCARA }

    /** Posición del delta respecto al núcleo (vista: X crece hacia la derecha). */
    enum class LadoDelta { IZQUIERDA, DERECHA, DESCONOCIDO }

    data class Singularidad(
        val tipo: TipoSingular,
        val x: Float,                   // px imagen
        val y: Float,
        val fiabilidad: Float           // 0..1: coherencia media del entorno
    )

    data class Resultado(
        val clase: Clase,
        /** true = resultado sin confirmar. */
        val probable: Boolean,
        val confianza: Float,           // 0..1
        val ladoDelta: LadoDelta,
        val explicacion: String,
        /** Centro de la huella a mostrar, px imagen. */
        val centroX: Float,
        val centroY: Float,
        val tipoCentro: TipoCentro,
        /** Singularidades detectadas con su posición. */
        val singularidades: List<Singularidad>,
        val periodo: Float,
        /** Coherencia media del campo (0..1): calidad de la imagen para esto. */
        val coherenciaMedia: Float,
        val campo: Campo?
    ) {
        /**
         * Filtered again on every access.
         */
        val nucleos get() = singularidades.filter { it.tipo == TipoSingular.NUCLEO }
        val deltas get() = singularidades.filter { it.tipo == TipoSingular.DELTA }
        fun etiqueta(): String =
            clase.nombre + (if (probable && clase != Clase.NO_DETERMINADO) " (probable)" else "") +
                " · ${(confianza * 100).roundToInt()} %"
    }

    /** Cuadrado {x0, y0, x1, y1} de lado `lado` (recortado a la imagen) centrado en
     *  el centro del resultado y desplazado para quedar dentro de la imagen. */
    fun rectanguloCentrado(
        r: Resultado, w: Int, h: Int, lado: Int
    ): IntArray {
        // Capping lado to the shorter side keeps the coerceIn ranges non-empty. Example: w = 300,
        // lado = 400 → l = 300, x0 = 0.
        val l = lado.coerceAtMost(min(w, h))
        val x0 = (r.centroX - l / 2f).roundToInt().coerceIn(0, w - l)
        val y0 = (r.centroY - l / 2f).roundToInt().coerceIn(0, h - l)
        return intArrayOf(x0, y0, x0 + l, y0 + l)
    }

    // ----- Parámetros -----
    private const val COH_MEDIA_MIN = 0.30f      // bajo esto el campo es ruido
    private const val FRACCION_FIABLE_MIN = 0.45f
    private const val COH_BLOQUE_FIABLE = 0.25f  // bloque "fiable"
    private const val COH_ANILLO_MIN = 0.18f
    private const val COH_FIRME = 0.68f          // coherencia media para dar el patrón por firme
    private const val MIN_BLOQUES_VALIDOS = 40

    fun clasificar(norm: FloatArray, mask: FloatArray, w: Int, h: Int): Resultado {
        val r = clasificarSinFiltro(norm, mask, w, h)
        // La coherencia global es el indicador de claridad de las crestas. Si no llega
        // a COH_FIRME, el patrón encontrado se mantiene pero queda como probable y con
        // la confianza limitada.
        val degradada = r.clase != Clase.NO_DETERMINADO &&
            !(r.coherenciaMedia >= COH_FIRME)
        return if (degradada) r.copy(
            probable = true,
            confianza = min(r.confianza, 0.45f),
            explicacion = r.explicacion + " Las crestas de esta foto no son lo bastante " +
                "claras para confirmarlo."
        ) else r
    }

    private fun clasificarSinFiltro(
        norm: FloatArray, mask: FloatArray, w: Int, h: Int
    ): Resultado {
        // Both arrays are read row-major with index y·w + x.
        require(norm.size >= w * h && mask.size >= w * h) { "tamaños incoherentes" }
        val (cxm, cym, fraccion) = centroMascara(mask, w, h)
        // fraccion is the share of image pixels with mask > 0.5.
        if (w < 48 || h < 48 || fraccion < 0.05f) {
            return indeterminado(cxm, cym, "No hay zona de huella suficiente en la imagen.", 0f, 0f, null)
        }

        val periodo = estimarPeriodo(norm, mask, w, h)
        // Block size follows the ridge period, limited to 6..16 px.
        val b = periodo.roundToInt().coerceIn(6, 16)
        val campo = calcularCampo(norm, mask, w, h, b)
        val nb = campo.bw * campo.bh

        var sumaCoh = 0.0
        var nValid = 0
        var nFiable = 0
        for (i in 0 until nb) {
            if (!campo.valido[i]) continue
            nValid++
            sumaCoh += campo.coherencia[i]
            if (campo.coherencia[i] >= COH_BLOQUE_FIABLE) nFiable++
        }
        val cohMedia = if (nValid > 0) (sumaCoh / nValid).toFloat() else 0f

        if (nValid < MIN_BLOQUES_VALIDOS) {
            return indeterminado(cxm, cym, "La zona útil de la huella es demasiado pequeña.",
                periodo, cohMedia, campo)
        }
        val fraccionFiable = nFiable.toFloat() / nValid
        if (cohMedia < COH_MEDIA_MIN || fraccionFiable < FRACCION_FIABLE_MIN) {
            return indeterminado(cxm, cym,
                "No se distinguen crestas ordenadas (imagen borrosa, con ruido o sin huella).",
                periodo, cohMedia, campo)
        }

        val suave = Suave(campo)
        val det = buscarSingularidades(campo, suave)
        val nucleosDet = det.filter { it.s.tipo == TipoSingular.NUCLEO }
        val deltasDet = det.filter { it.s.tipo == TipoSingular.DELTA }
        val nucleos = nucleosDet.map { it.s }
        val deltas = deltasDet.map { it.s }
        // A doble core weighs 2 only when it is the single core. With two cores the sum is already
        // 2, so pesoNucleos never exceeds 2 after the check below.
        val pesoNucleos = nucleosDet.sumOf { if (it.doble && nucleosDet.size == 1) 2 else 1 }
        val todas = nucleos + deltas

        // Confianza base según la coherencia media (de 0.65 a 1).
        val baseConf = (0.65f + 0.35f * ((cohMedia - 0.3f) / 0.35f).coerceIn(0f, 1f))

        // Demasiadas singularidades: la imagen no es fiable.
        if (nucleos.size > 2 || deltas.size > 2 || nucleos.size + deltas.size > 4) {
            return indeterminado(cxm, cym,
                "Demasiados puntos singulares (${nucleos.size} núcleos, ${deltas.size} deltas): " +
                    "imagen ruidosa o mal enfocada.", periodo, cohMedia, campo,
                singularidades = todas)
        }

        val n = nucleos.maxByOrNull { it.fiabilidad }
        return when {
            pesoNucleos >= 2 -> {                       // dos núcleos (o uno doble) → verticilo
                // With pesoNucleos ≥ 2 but a single (doble) core, the centre is that core.
                val cx = if (nucleos.size >= 2) (nucleos[0].x + nucleos[1].x) / 2f else nucleos[0].x
                val cy = if (nucleos.size >= 2) (nucleos[0].y + nucleos[1].y) / 2f else nucleos[0].y
                val (factor, prob, txt) = when (deltas.size) {
                    // con uno o dos deltas se da por bueno; sin deltas queda como probable
                    2 -> Triple(0.90f, false, "Dos núcleos y dos deltas: patrón de verticilo.")
                    1 -> Triple(0.75f, false,
                        "Dos núcleos y un delta visible: verticilo (el otro delta queda fuera " +
                            "o no se ve).")
                    else -> Triple(0.50f, true,
                        "Dos núcleos sin deltas visibles: probablemente un verticilo (huella parcial).")
                }
                Resultado(Clase.VERTICILO, prob, factor * baseConf, LadoDelta.DESCONOCIDO, txt,
                    cx, cy,
                    if (nucleos.size >= 2) TipoCentro.PUNTO_MEDIO_NUCLEOS else TipoCentro.NUCLEO,
                    todas, periodo, cohMedia, campo)
            }
            pesoNucleos == 1 && deltas.size == 2 -> {   // un núcleo visible y dos deltas
                val nc = nucleos[0]
                Resultado(Clase.VERTICILO, true, baseConf * 0.5f, LadoDelta.DESCONOCIDO,
                    "Un núcleo y dos deltas: probablemente un verticilo (el segundo núcleo " +
                        "no se distingue).", nc.x, nc.y, TipoCentro.NUCLEO, todas,
                    periodo, cohMedia, campo)
            }
            pesoNucleos == 1 && deltas.size == 1 -> {   // presilla vs arco en tienda
                val nc = nucleos[0]
                val dl = deltas[0]
                val vX = dl.x - nc.x
                val dist = hypot(vX.toDouble(), (dl.y - nc.y).toDouble()).toFloat()
                val desvio = desvioSegmento(suave, nc, dl, b)
                // vX = 0 counts as DERECHA.
                val lado = if (vX < 0f) LadoDelta.IZQUIERDA else LadoDelta.DERECHA
                val ladoTxt = if (lado == LadoDelta.IZQUIERDA) "izquierda" else "derecha"
                // The pair counts as too close when it is under 2.5 blocks apart, for example
                // under 25 px with b = 10. That makes the result probable with a factor of 0.45.
                val delatada = dist < b * 2.5f
                when {
                    // crestas (casi) paralelas al eje núcleo-delta → arco en tienda
                    desvio <= 18f ->
                        Resultado(Clase.ARCO_EN_TIENDA, delatada,
                            (if (delatada) 0.45f else 0.80f) * baseConf, LadoDelta.DESCONOCIDO,
                            "Núcleo y delta alineados con las crestas (desvío ${desvio.roundToInt()}°): " +
                                "arco en tienda.", nc.x, nc.y, TipoCentro.NUCLEO,
                            todas, periodo, cohMedia, campo)
                    // crestas transversales al eje → presilla
                    desvio >= 28f ->
                        Resultado(Clase.PRESILLA, delatada,
                            (if (delatada) 0.45f else 0.85f) * baseConf, lado,
                            "Un núcleo y un delta a la $ladoTxt del núcleo " +
                                "(desvío ${desvio.roundToInt()}°): presilla.",
                            nc.x, nc.y, TipoCentro.NUCLEO, todas, periodo, cohMedia, campo)
                    // zona intermedia: se decide por el umbral de 23°
                    else -> {
                        // Between 18° and 28° the class is split at 23°, and it is always
                        // probable.
                        val arco = desvio < 23f
                        Resultado(if (arco) Clase.ARCO_EN_TIENDA else Clase.PRESILLA, true,
                            0.45f * baseConf, if (arco) LadoDelta.DESCONOCIDO else lado,
                            "Núcleo y delta casi alineados (desvío ${desvio.roundToInt()}°): " +
                                "entre arco en tienda y presilla.",
                            nc.x, nc.y, TipoCentro.NUCLEO, todas, periodo, cohMedia, campo)
                    }
                }
            }
            pesoNucleos == 1 && deltas.isEmpty() -> {  // un núcleo sin deltas
                val nc = nucleos[0]
                val ap = aperturaNucleo(suave, nc, b)
                val pista = when {
                    ap == null -> ""
                    // ap comes from aperturaNucleo. A negative cosine (beyond −0.25) points the
                    // delta to the right and a positive one to the left; values in between give no
                    // hint.
                    cos(ap.toDouble()).toFloat() < -0.25f ->
                        " Por la forma del lazo, el delta estaría a la derecha (sin confirmar)."
                    cos(ap.toDouble()).toFloat() > 0.25f ->
                        " Por la forma del lazo, el delta estaría a la izquierda (sin confirmar)."
                    else -> ""
                }
                Resultado(Clase.PRESILLA, true, 0.30f * baseConf, LadoDelta.DESCONOCIDO,
                    "Se ve un núcleo pero ningún delta (huella parcial): probablemente una " +
                        "presilla, aunque podría ser otro tipo.$pista", nc.x, nc.y,
                    TipoCentro.NUCLEO, todas, periodo, cohMedia, campo)
            }
            pesoNucleos == 0 && deltas.isEmpty() -> {   // sin singularidades
                val max = puntoMaximaCurvatura(campo, suave)
                // Below 0.02 the ridges are treated as nearly parallel.
                if (max != null && max.third >= 0.02f) {
                    // más confianza con muchos bloques válidos y la mayoría fiables
                    val cArco = (if (nValid >= 150 && fraccionFiable >= 0.70f) 0.55f else 0.35f) *
                        baseConf
                    Resultado(Clase.ARCO, true, cArco, LadoDelta.DESCONOCIDO,
                        "Sin núcleos ni deltas y con crestas curvadas: probablemente un arco " +
                            "(o una zona sin el centro de la huella).",
                        max.first, max.second, TipoCentro.MAXIMA_CURVATURA, todas,
                        periodo, cohMedia, campo)
                } else {
                    indeterminado(cxm, cym, "Crestas casi paralelas: no se ve el centro de la huella.",
                        periodo, cohMedia, campo, max?.first ?: cxm, max?.second ?: cym,
                        if (max != null) TipoCentro.MAXIMA_CURVATURA else TipoCentro.CENTRO_MASCARA)
                }
            }
            else -> {                                    // deltas sin núcleo
                indeterminado(cxm, cym, "Se ve un delta pero no el núcleo: no se puede decidir " +
                    "el patrón.", periodo, cohMedia, campo,
                    n?.x ?: cxm, n?.y ?: cym, TipoCentro.CENTRO_MASCARA, todas)
            }
        }
    }

    private fun indeterminado(
        cxm: Float, cym: Float, why: String, periodo: Float, cohMedia: Float,
        campo: Campo?, cx: Float = cxm, cy: Float = cym,
        tipo: TipoCentro = TipoCentro.CENTRO_MASCARA,
        singularidades: List<Singularidad> = emptyList()
    ) = Resultado(Clase.NO_DETERMINADO, true, 0f, LadoDelta.DESCONOCIDO, why, cx, cy, tipo,
        singularidades, periodo, cohMedia, campo)

    // --- Campo de orientaciones --------------------------------------------

    /** Periodo del patrón de crestas: 2π·Σ|I|/Σ|∇I| dentro de la máscara. */
    private fun estimarPeriodo(norm: FloatArray, mask: FloatArray, w: Int, h: Int): Float {
        var se = 0.0
        var sm = 0.0
        var nm = 0
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val i = y * w + x
            if (mask[i] > 0.5f) {
                val gx = 0.5f * (norm[i + 1] - norm[i - 1])
                val gy = 0.5f * (norm[i + w] - norm[i - w])
                se += sqrt(gx * gx + gy * gy)
                sm += abs(norm[i])
                nm++
            }
        }
        // The fallback of 9 px is used with fewer than 100 mask pixels inside the one-pixel
        // border, or with no gradient at all.
        if (nm < 100 || se <= 1e-9) return 9f
        // For norm = A·sin(2πx/T), mean |I| / mean |∇I| = (2A/π) / ((2A/π)·2π/T) = T/(2π), so the
        // result is T. This relies on norm oscillating around zero. It is clamped to 5..25 px.
        return (sm * (2.0 * Math.PI) / se).toFloat().coerceIn(5f, 25f)
    }

    class Campo(
        val bloque: Int, val bw: Int, val bh: Int,
        val theta: FloatArray, val coherencia: FloatArray, val valido: BooleanArray,
        /** Componentes del doble ángulo normalizadas por bloque, usadas por el suavizado. */
        internal val vxG: FloatArray, internal val vyG: FloatArray
    )

    /** Sobel + tensor de orientación promediado por bloques; válidos los bloques
     *  interiores con papila en al menos el 50 %. Theta en [0, π). */
    private fun calcularCampo(
        norm: FloatArray, mask: FloatArray, w: Int, h: Int, b: Int
    ): Campo {
        val bw = w / b
        val bh = h / b
        val nb = bw * bh
        val gxx = DoubleArray(nb)
        val gyy = DoubleArray(nb)
        val gxy = DoubleArray(nb)
        val cuentaMask = DoubleArray(nb)
        /**
         * Only whole blocks are covered; columns and rows beyond bw·b or bh·b are ignored. The
         * one-pixel image border is skipped so Sobel stays inside the array.
         */
        for (y in 1 until bh * b) {
            if (y >= h - 1) break
            val by = y / b
            for (x in 1 until bw * b) {
                if (x >= w - 1) break
                val i = y * w + x
                val sx = (norm[i - w + 1] + 2f * norm[i + 1] + norm[i + w + 1]) -
                    (norm[i - w - 1] + 2f * norm[i - 1] + norm[i + w - 1])
                val sy = (norm[i + w - 1] + 2f * norm[i + w] + norm[i + w + 1]) -
                    (norm[i - w - 1] + 2f * norm[i - w] + norm[i - w + 1])
                val bi = by * bw + x / b
                gxx[bi] += (sx * sx).toDouble()
                gyy[bi] += (sy * sy).toDouble()
                gxy[bi] += (sx * sy).toDouble()
                cuentaMask[bi] += mask[i].toDouble()
            }
        }
        val theta = FloatArray(nb)
        val coherencia = FloatArray(nb)
        val valido = BooleanArray(nb)
        val vxG = FloatArray(nb)
        val vyG = FloatArray(nb)
        val areaBloque = (b * b).toDouble()
        for (by in 0 until bh) for (bx in 0 until bw) {
            // tensor sumado con los 8 vecinos (3x3) para estabilizar la orientación
            var a = 0.0; var d = 0.0; var e = 0.0
            for (oy in -1..1) for (ox in -1..1) {
                val nxi = bx + ox
                val nyi = by + oy
                if (nxi in 0 until bw && nyi in 0 until bh) {
                    val k = nyi * bw + nxi
                    a += gxx[k]; d += gyy[k]; e += gxy[k]
                }
            }
            val i = by * bw + bx
            val tr = a + d
            val dif = a - d
            // Coherence = sqrt((gxx−gyy)² + 4gxy²)/(gxx+gyy), which lies in 0..1. Blocks with a
            // trace of 0 keep coherence 0 and a zero vector.
            val raiz = sqrt(dif * dif + 4.0 * e * e)
            if (tr > 1e-9) {
                coherencia[i] = (raiz / tr).toFloat()
                vxG[i] = (dif / tr).toFloat()       // (gxx − gyy) / (gxx + gyy)
                vyG[i] = (2.0 * e / tr).toFloat()
            }
            // perpendicular al gradiente = dirección de la cresta
            theta[i] = angRidge(dif.toFloat(), (2.0 * e).toFloat())
            // Dropping the outer ring of blocks guarantees the full 3x3 neighbourhood and Sobel
            // border for every valid block.
            valido[i] = cuentaMask[i] / areaBloque >= 0.5 && bx > 0 && by > 0 && bx < bw - 1 && by < bh - 1
        }
        return Campo(b, bw, bh, theta, coherencia, valido, vxG, vyG)
    }

    /** Ángulo de la cresta en [0, π) a partir del doble ángulo del gradiente. */
    private fun angRidge(ux: Float, uy: Float): Float {
        // Example: pure x gradient (dif > 0, e = 0) → atan2 = 0 → π/2, meaning vertical ridges.
        // The result stays in [0, π).
        var ang = (atan2(uy.toDouble(), ux.toDouble()) * 0.5).toFloat() + PI.toFloat() / 2f
        if (ang >= PI.toFloat()) ang -= PI.toFloat()
        if (ang < 0f) ang += PI.toFloat()
        return ang
    }

    // --- Suavizado vectorial: geometría global, fuera del ruido de las crestas locales ---

    private class Suave(val campo: Campo, sigma: Float = 1.0f) {
        val bw = campo.bw
        val bh = campo.bh
        val c2: FloatArray      // coseno de 2θ suavizado
        val s2: FloatArray      // seno de 2θ suavizado
        val cohS: FloatArray    // coherencia suavizada (enmascarada)
        // copia más suavizada (σ doble) para el punto de máxima curvatura
        val c2f: FloatArray
        val s2f: FloatArray

        init {
            val nb = bw * bh
            // Invalid blocks are zeroed so they do not pull the average. Doubled angles make θ and
            // θ + π add instead of cancelling.
            val valF = FloatArray(nb) { if (campo.valido[it]) 1f else 0f }
            val cx = FloatArray(nb) { campo.vxG[it] * valF[it] }
            val cy = FloatArray(nb) { campo.vyG[it] * valF[it] }
            val csx = gauss(cx, sigma)
            val csy = gauss(cy, sigma)
            val cc = gauss(valF, sigma)
            c2 = FloatArray(nb); s2 = FloatArray(nb)
            for (i in 0 until nb) {
                val m = hypot(csx[i].toDouble(), csy[i].toDouble()).toFloat()
                // Negating the doubled-gradient vector adds π to the doubled angle, which is π/2
                // on the single angle. So atan2(s2, c2)/2 is already the ridge direction, matching
                // angRidge without its +π/2 term.
                if (m > 1e-9f) {                 // se guarda el doble gradiente NEGADO → cresta = atan2/2
                    c2[i] = -csx[i] / m; s2[i] = -csy[i] / m
                } else c2[i] = 1f
            }
            val ccs = gauss(FloatArray(nb) { campo.coherencia[it] * valF[it] }, sigma)
            // Normalized convolution: dividing by the smoothed mask keeps blocks next to invalid
            // ones from being pulled toward 0.
            cohS = FloatArray(nb) { if (cc[it] > 1e-6f) ccs[it] / cc[it] else 0f }
            // campo más suavizado (ver c2f arriba)
            val sFin = 2f * sigma
            val csxF = gauss(cx, sFin)
            val csyF = gauss(cy, sFin)
            c2f = FloatArray(nb); s2f = FloatArray(nb)
            for (i in 0 until nb) {
                val m = hypot(csxF[i].toDouble(), csyF[i].toDouble()).toFloat()
                if (m > 1e-9f) { c2f[i] = -csxF[i] / m; s2f[i] = -csyF[i] / m } else c2f[i] = 1f
            }
        }

        private fun gauss(src: FloatArray, sigma: Float): FloatArray {
            // The radius is at least 1. Example: σ = 1 → 3, σ = 2 → 5. The kernel is not
            // normalized; every use divides the scale out (unit vectors, or the cc ratio). Edges
            // repeat the border value.
            val radio = max(1, (2.5f * sigma).roundToInt())
            val k = FloatArray(2 * radio + 1) { i ->
                val d = i - radio
                exp(-(d * d) / (2f * sigma * sigma))
            }
            val tmp = FloatArray(src.size)
            val out = FloatArray(src.size)
            for (y in 0 until bh) for (x in 0 until bw) {
                var acc = 0f
                for (o in -radio..radio) {
                    val xx = (x + o).coerceIn(0, bw - 1)
                    acc += k[o + radio] * src[y * bw + xx]
                }
                tmp[y * bw + x] = acc
            }
            for (y in 0 until bh) for (x in 0 until bw) {
                var acc = 0f
                for (o in -radio..radio) {
                    val yy = (y + o).coerceIn(0, bh - 1)
                    acc += k[o + radio] * tmp[yy * bw + x]
                }
                out[y * bw + x] = acc
            }
            return out
        }

        /**
         * Result in (−π/2, π/2], not the [0, π) of Campo.theta; only differences through dif are
         * used.
         */
        fun thetaBloque(i: Int): Float = (atan2(s2[i].toDouble(), c2[i].toDouble()) * 0.5).toFloat()

        /** Dirección suavizada en un punto (coords de bloque), ángulo doble interpolado
         *  bilinealmente. NaN fuera del campo o en bloques no válidos. */
        fun thetaEn(u: Float, v: Float): Float {
            val x0 = floor(u).toInt()
            val y0 = floor(v).toInt()
            if (x0 < 0 || y0 < 0 || x0 + 1 >= bw || y0 + 1 >= bh) return Float.NaN
            val fx = u - x0
            val fy = v - y0
            var c = 0f; var s = 0f
            for (dy in 0..1) for (dx in 0..1) {
                val i = (y0 + dy) * bw + x0 + dx
                if (!campo.valido[i]) return Float.NaN
                val wgt = (if (dx == 0) 1 - fx else fx) * (if (dy == 0) 1 - fy else fy)
                c += wgt * c2[i]; s += wgt * s2[i]
            }
            // Interpolating cos/sin of 2θ avoids the jump between θ near 0 and near π.
            return (atan2(s.toDouble(), c.toDouble()) * 0.5).toFloat()
        }

        fun cohEn(u: Float, v: Float): Float {
            // Uses the raw coherence of the nearest block, clamped to the grid, without checking
            // validity.
            val x = u.roundToInt().coerceIn(0, bw - 1)
            val y = v.roundToInt().coerceIn(0, bh - 1)
            return campo.coherencia[y * bw + x]
        }
    }

    // --- Singularidades: cajas 2x2 de bloques + confirmación con anillos ---

    private class Cel(val u: Float, val v: Float, val s: Int)
    private class Grupo(val u: Float, val v: Float, val s: Int)

    /** doble: núcleo con índice 2 a radio 4; si es el único núcleo cuenta como dos. */
    private class Detectado(val s: Singularidad, val doble: Boolean)

    private fun buscarSingularidades(campo: Campo, sm: Suave): List<Detectado> {
        val bw = campo.bw
        val bh = campo.bh
        val lado = campo.bloque
        val cels = mutableListOf<Cel>()
        for (y in 0 until bh - 1) for (x in 0 until bw - 1) {
            val i00 = y * bw + x
            val i10 = i00 + 1
            val i01 = i00 + bw
            val i11 = i01 + 1
            if (!(campo.valido[i00] && campo.valido[i10] && campo.valido[i11] && campo.valido[i01])) continue
            val t1 = sm.thetaBloque(i00)
            val t2 = sm.thetaBloque(i10)
            val t3 = sm.thetaBloque(i11)
            val t4 = sm.thetaBloque(i01)
            // índice de Poincaré en la caja 2x2
            val s = ((dif(t1, t2) + dif(t2, t3) + dif(t3, t4) + dif(t4, t1)) / PI.toFloat()).roundToInt()
            if (s == 1 || s == -1) cels.add(Cel(x + 0.5f, y + 0.5f, s))
        }
        // agrupación de celdas cercanas (≤ 1,5 bloques) del mismo signo
        val usado = BooleanArray(cels.size)
        val grupos = mutableListOf<Grupo>()
        for (i in cels.indices) {
            if (usado[i]) continue
            usado[i] = true
            val cola = ArrayDeque<Int>()
            cola.add(i)
            var su = 0f; var sv = 0f; var n = 0
            while (cola.isNotEmpty()) {
                val k = cola.removeFirst()
                su += cels[k].u; sv += cels[k].v; n++
                for (j in cels.indices) if (!usado[j] && cels[j].s == cels[i].s &&
                    abs(cels[j].u - cels[k].u) <= 1.5f && abs(cels[j].v - cels[k].v) <= 1.5f
                ) { usado[j] = true; cola.add(j) }
            }
            grupos.add(Grupo(su / n, sv / n, cels[i].s))
        }
        // Confirmación con anillos: a radio 2 el índice debe coincidir con el de la caja;
        // a radio 3 (si se puede medir) debe ser no nulo y del mismo signo. Un núcleo con
        // índice 2 a radio 4 se marca como doble.
        val detectados = mutableListOf<Detectado>()
        for (g in grupos) {
            // The radius-2 ring must be measurable and must give the same index as the box, or the
            // group is discarded.
            val sig = indiceCirculo(sm, g.u, g.v, 2f) ?: continue
            if (sig != g.s) continue
            val sigExt = indiceCirculo(sm, g.u, g.v, 3f, 0f)
            // An unmeasurable radius-3 ring (null) does not reject the candidate; only a zero or
            // an opposite sign does.
            if (sigExt != null && (sigExt == 0 || (sigExt > 0) != (g.s > 0))) continue
            // Index 2 at radius 4 means the ring encloses twice the turning of one core.
            val dobleEn = g.s > 0 && indiceCirculo(sm, g.u, g.v, 4f, 0f) == 2
            var fiab = 0f
            for (i in 0 until 16) {
                val a = (2.0 * PI * i / 16).toFloat()
                fiab += sm.cohEn(g.u + 3f * cos(a), g.v + 3f * sin(a))
            }
            val tipo = if (g.s > 0) TipoSingular.NUCLEO else TipoSingular.DELTA
            detectados.add(Detectado(
                Singularidad(tipo, (g.u + 0.5f) * lado, (g.v + 0.5f) * lado,
                    (fiab / 16f).coerceIn(0f, 1f)),
                dobleEn))
        }
        // se descartan duplicados del mismo tipo a menos de 1,5 bloques, quedando el más fiable
        val limpios = mutableListOf<Detectado>()
        /**
         * Visiting in descending reliability keeps the most reliable of each cluster.
         */
        for (s in detectados.sortedByDescending { it.s.fiabilidad }) {
            if (limpios.none { it.s.tipo == s.s.tipo &&
                    hypot((it.s.x - s.s.x).toDouble(), (it.s.y - s.s.y).toDouble()).toFloat() < lado * 1.5f
                }) limpios.add(s)
        }
        return limpios
    }

    /** Índice de giro (en múltiplos de π) alrededor de (u, v) en unidades de bloque;
     *  null si el anillo sale del campo válido o su coherencia media es menor que cohMin. */
    private fun indiceCirculo(sm: Suave, u: Float, v: Float, r: Float, cohMin: Float = COH_ANILLO_MIN): Int? {
        // Sample count is about 4πr, with at least 8. Example: r = 2 → 25 samples, r = 3 → 38, r =
        // 4 → 50.
        val n = max(8, (2.0 * Math.PI * r * 2).roundToInt())
        var suma = 0f
        var primero = Float.NaN
        var anterior = Float.NaN
        var cohSum = 0f
        for (i in 0 until n) {
            // Sampling starts at −π with increasing angle. Since y grows downward, this runs
            // clockwise on screen, the same order as the 2x2 box (00→10→11→01), so both indices
            // share their sign.
            val a = (2.0 * Math.PI * i / n - Math.PI).toFloat()
            val theta = sm.thetaEn(u + r * cos(a), v + r * sin(a))
            if (theta.isNaN()) return null
            cohSum += sm.cohEn(u + r * cos(a), v + r * sin(a))
            if (i == 0) primero = theta else suma += dif(anterior, theta)
            anterior = theta
        }
        // This closes the loop with the step from the last sample back to the first.
        suma += dif(anterior, primero)
        // Rings at radius 3 and 4 are called with cohMin = 0, so for them only leaving the valid
        // field returns null.
        if (cohSum / n < cohMin) return null
        return (suma / PI.toFloat()).roundToInt()
    }

    // --- Lado del núcleo hacia el delta: discriminar presilla de arco en tienda -----

    /** Desvío medio (0..90°) entre el eje núcleo→delta y la dirección del campo
     *  SUAVIZADO a lo largo del segmento: bajo → crestas paralelas al eje
     *  (arco en tienda), alto → crestas transversales (presilla). */
    private fun desvioSegmento(sm: Suave, c: Singularidad, d: Singularidad, b: Int): Float {
        val angEje = atan2((d.y - c.y).toDouble(), (d.x - c.x).toDouble()).toFloat()
        var sumC = 0f
        var sumS = 0f
        // f runs from 0.15 to 0.85 in 15 steps.
        for (i in 3..17) {            // del 15 % al 85 % del segmento, lejos de ambos singulares
            val f = i / 20f
            val ux = (c.x + f * (d.x - c.x)) / b
            val uv = (c.y + f * (d.y - c.y)) / b
            // This undoes the pixel conversion: px/b − 0.5 gives block coordinates in which
            // thetaEn's integer positions are block centres.
            val theta = sm.thetaEn(ux - 0.5f, uv - 0.5f)
            if (theta.isNaN()) continue
            sumC += cos(2.0 * theta).toFloat()
            sumS += sin(2.0 * theta).toFloat()
        }
        // With no usable sample the result is 45°, which falls in the presilla branch (≥ 28°).
        if (sumC == 0f && sumS == 0f) return 45f
        val thetaMedio = 0.5f * atan2(sumS.toDouble(), sumC.toDouble()).toFloat()
        // dif keeps the difference in (−π/2, π/2], so the absolute value is 0..90°.
        return abs(dif(thetaMedio, angEje)) * 180f / PI.toFloat()
    }

    /** Dirección de apertura del lazo alrededor del núcleo, medida en un anillo de
     *  radio 3 bloques; null si hay pocos puntos válidos o la dirección no es clara. */
    private fun aperturaNucleo(sm: Suave, c: Singularidad, b: Int): Float? {
        val U = c.x / b - 0.5f
        val V = c.y / b - 0.5f
        val radio = 3f
        var sc = 0f
        var ss = 0f
        var n = 0
        for (i in 0 until 24) {
            val a = (2.0 * PI * i / 24 - PI).toFloat()
            val theta = sm.thetaEn(U + radio * cos(a), V + radio * sin(a))
            if (theta.isNaN()) continue
            // Around an ideal core θ = a/2 + const, so 2θ − a is the same at every sample. Its
            // mean direction gives the side where the loop opens.
            sc += cos(2f * theta - a); ss += sin(2f * theta - a); n++
        }
        // At least 12 of the 24 samples must be usable, and the resultant must reach 0.3 of its
        // maximum length. Otherwise the opening is too spread out to report.
        if (n < 12 || hypot(sc.toDouble(), ss.toDouble()).toFloat() < n * 0.3f) return null
        return atan2(ss.toDouble(), sc.toDouble()).toFloat()
    }

    // --- Punto de máxima curvatura del campo: cima de un arco ---

    private fun puntoMaximaCurvatura(campo: Campo, sm: Suave): Triple<Float, Float, Float>? {
        val bw = campo.bw
        val bh = campo.bh
        val curv = FloatArray(bw * bh)
        val okCurv = BooleanArray(bw * bh)
        for (y in 2 until bh - 2) for (x in 2 until bw - 2) {
            val i = y * bw + x
            // solo bloques con todo el entorno 5x5 válido
            var vecinosOk = true
            // The full 5x5 must be valid so the central differences only see well-smoothed valid
            // blocks.
            for (oy in -2..2) for (ox in -2..2) if (!campo.valido[(y + oy) * bw + x + ox]) vecinosOk = false
            if (!vecinosOk) continue
            val dcx = (sm.c2f[i + 1] - sm.c2f[i - 1]) / 2f
            val dcy = (sm.c2f[i + bw] - sm.c2f[i - bw]) / 2f
            val dsx = (sm.s2f[i + 1] - sm.s2f[i - 1]) / 2f
            val dsy = (sm.s2f[i + bw] - sm.s2f[i - bw]) / 2f
            // Squared gradient of the doubled-angle unit vector: larger where the direction turns
            // faster.
            curv[i] = dcx * dcx + dcy * dcy + dsx * dsx + dsy * dsy
            okCurv[i] = true
        }
        var mejor = -1f; var mx = -1; var my = -1
        for (y in 0 until bh) for (x in 0 until bw) {
            if (!okCurv[y * bw + x]) continue
            var suma = 0f; var n = 0
            for (oy in -1..1) for (ox in -1..1) {
                val k = (y + oy) * bw + x + ox
                if (okCurv[k]) { suma += curv[k]; n++ }
            }
            // 3x3 mean over blocks with a curvature; n ≥ 1 because the centre itself qualifies.
            if (suma / n > mejor) { mejor = suma / n; mx = x; my = y }
        }
        if (mx < 0) return null
        val lado = campo.bloque.toFloat()
        return Triple((mx + 0.5f) * lado, (my + 0.5f) * lado, mejor)
    }

    // --- Auxiliares ------------------------------------------------------------

    private fun centroMascara(mask: FloatArray, w: Int, h: Int): Triple<Float, Float, Float> {
        var sx = 0.0
        var sy = 0.0
        var sw = 0.0
        var n = 0
        for (y in 0 until h) for (x in 0 until w) {
            val m = mask[y * w + x]
            // Only pixels with m > 0.5 count, weighted by m.
            if (m > 0.5f) { sx += m.toDouble() * x; sy += m.toDouble() * y; sw += m; n++ }
        }
        // An empty mask gives the image centre and fraction 0, which the caller rejects.
        if (sw <= 0.0) return Triple(w / 2f, h / 2f, 0f)
        return Triple((sx / sw).toFloat(), (sy / sw).toFloat(), n.toFloat() / (w * h))
    }

    /** Diferencia de orientaciones en (−π/2, π/2]. */
    private fun dif(a: Float, b: Float): Float {
        // Example: a = 0.1, b = 3.0 → 2.9 → 2.9 − π ≈ −0.24.
        var x = b - a
        while (x > PI.toFloat() / 2f) x -= PI.toFloat()
        while (x <= -PI.toFloat() / 2f) x += PI.toFloat()
        return x
    }
}
