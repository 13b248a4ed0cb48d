package com.lanlenix.optihuella

import android.graphics.Bitmap
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Convierte la foto de una huella en un "ink" para compositar sobre un documento.
 *
 * Realce por normalización local: se resta el fondo a gran escala y se divide
 * por la desviación local, de modo que las crestas resaltan tanto en la zona
 * clara como en la oscura. Además calcula una máscara de la huella y una
 * calidad 0..100 de la foto.
 */
object FingerprintProcessor {

    /** Desglose de la última calidad ("coh=… mod=… cob=…"), para diagnóstico. */
    @Volatile var lastQualityParts: String = ""

    /** Cuadrícula de diagnóstico de la máscara. */
    @Volatile var lastMaskGrid: String = ""

    /**
     * Etiqueta legible de calidad: 70 o más es buena, 45 o más regular, y por
     * debajo se pide repetir la foto. Un valor negativo no tiene etiqueta.
     */
    fun qualityLabel(q: Int): String = when {
        q < 0 -> ""
        q >= 70 -> "Buena"
        q >= 45 -> "Regular"
        else -> "Mala: repite la foto"
    }

    /** Parámetros ajustables en vivo desde la UI de captura. */
    data class Params(
        val contrast: Float = 4.0f,
        val threshold: Float = 0.0f,
        val invert: Boolean = false,
        /** Color del trazo final. Por defecto negro opaco. */
        val color: Int = 0xFF000000.toInt(),
    )

    /** Resultado "horneado" del tramo pesado, listo para colorear y ajustar. */
    class Prepared(
        val w: Int,
        val h: Int,
        /** Imagen normalizada por fondo y desviación local. */
        val norm: FloatArray,
        /** Máscara 0..1 de la huella con borde difuminado. */
        val mask: FloatArray,
        /** Calidad 0..100 reutilizada al colorear (no hace falta recalcular). */
        val quality: Int,
        /** Gris de la imagen escalada, sin máscara. */
        val gray: FloatArray? = null,
    )

    fun prepare(src: Bitmap, maxSide: Int = 1000): Prepared {
        /**
         * Only shrinks, never enlarges. For example, 4000×3000 with maxSide 1000 gives s = 0.25
         * and a 1000×750 image.
         */
        val s = minOf(1f, maxSide.toFloat() / maxOf(src.width, src.height))
        val img = if (s < 1f) {
            Bitmap.createScaledBitmap(src, (src.width * s).roundToInt(), (src.height * s).roundToInt(), true)
        } else src

        val w = img.width
        val h = img.height
        val px = IntArray(w * h)
        img.getPixels(px, 0, w, 0, 0, w, h)
        val gray = FloatArray(w * h)
        for (i in px.indices) {
            val c = px[i]
            // The weights add up to 1, so gray stays in 0..255. Alpha is ignored.
            gray[i] = 0.20f * ((c shr 16) and 0xff) + 0.60f * ((c shr 8) and 0xff) + 0.20f * (c and 0xff)
        }

        // Fondo a gran escala (radio relativo a la imagen); restándolo queda
        // la señal de crestas y valles centrada en 0.
        val r = max(3, minOf(w, h) / 45)
        /**
         * Two box passes approximate a tent filter. For 1000×750, r = 750/45 = 16.
         */
        val bg = boxBlur(boxBlur(gray, w, h, r), w, h, r)

        // Desviación estándar local de la señal sin fondo.
        val band = FloatArray(w * h) { gray[it] - bg[it] }
        val varn = FloatArray(w * h) { band[it] * band[it] }
        val varb = boxBlur(boxBlur(varn, w, h, 2 * r), w, h, 2 * r)
        val std = FloatArray(w * h) { sqrt(max(0f, varb[it])) }
        // Señal normalizada por la desviación local, apenas suavizada.
        val norm = boxBlur(FloatArray(w * h) { band[it] / (std[it] + 2f) }, w, h, 1)
        // Desviación local suavizada y su percentil 90 como referencia.
        val rare = boxBlur(std, w, h, max(4, minOf(w, h) / 20))
        val ref = percentile(rare, 0.90f)
        // Percentil 95 del fondo: referencia de brillo.
        val peak = percentile(bg, 0.95f)
        val cx = w / 2f
        val cy = h / 2f
        // Muestras de la desviación suavizada en la zona central y con fondo
        // suficientemente claro, para ajustar los umbrales de la máscara.
        val samples = ArrayList<Float>()
        /**
         * Keeps roughly 40000 samples. For 1000×750 the stride is 18, giving about 41667 samples.
         */
        val stride = max(1, (w * h) / 40000)
        for (pi in 0 until w * h step stride) {
            val dx = ((pi % w) - cx) / cx
            val dy = ((pi / w) - cy) / cy
            // The ellipse is scaled to the half width and half height, so the test covers the same
            // relative zone at any aspect ratio.
            if (dx * dx + dy * dy < 0.78f && bg[pi] >= peak * 0.5f) samples.add(rare[pi])
        }
        val lo: Float
        val hi: Float
        /**
         * With at least 200 samples, the median can only lower the thresholds, never raise them
         * above the ref-based ones.
         */
        if (samples.size >= 200) {
            samples.sort()
            val median = samples[samples.size / 2]
            lo = minOf(0.35f * ref, 0.25f * median)
            hi = minOf(0.65f * ref, 0.45f * median)
        } else {
            lo = 0.35f * ref
            hi = 0.65f * ref
        }
        val mask = FloatArray(w * h)
        for (y in 0 until h) {
            val dy = (y - cy) / cy
            for (x in 0 until w) {
                val dx = (x - cx) / cx
                // Viñeta: atenúa las esquinas de la imagen.
                val vig = smoothstep(1.0f, 0.78f, dx * dx + dy * dy)
                val i = y * w + x
                // La máscara exige desviación local suficiente y fondo claro.
                mask[i] = vig * smoothstep(lo, hi, rare[i]) * smoothstep(0.3f * peak, 0.5f * peak, bg[i])
            }
        }
        return Prepared(w, h, norm, mask, quality(w, h, norm, mask, std, bg, r), gray)
    }

    /**
     * Cuadrícula de diagnóstico de 16 filas por 12 columnas para cada capa:
     * M=máscara, E=energía (relativa a p90), B=fondo (relativo a p95),
     * G=gris. Cada dígito es el promedio de la celda escalado a 0..9.
     */
    private fun maskGrid(
        w: Int,
        h: Int,
        mask: FloatArray,
        energy: FloatArray,
        p90: Float,
        smooth: FloatArray,
        p95: Float,
        gray: FloatArray,
    ): String {
        val sb = StringBuilder()
        fun low(name: String, value: FloatArray, den: Float) {
            sb.append(name).append(':')
            for (r in 0 until 16) {
                for (c in 0 until 12) {
                    var s = 0.0; var n = 0
                    // Samples every 4th pixel. An empty cell gives n = 0 and prints 0.
                    for (y in (r * h / 16) until ((r + 1) * h / 16) step 4)
                        for (x in (c * w / 12) until ((c + 1) * w / 12) step 4) {
                            s += value[y * w + x] / max(0.001f, den); n++
                        }
                    sb.append((s / max(1, n) * 9).roundToInt().coerceIn(0, 9))
                }
                sb.append('/')
            }
            sb.append(' ')
        }
        low("M", mask, 1f)
        low("E", energy, p90)
        low("B", smooth, p95)
        low("G", gray, 255f)
        return sb.toString()
    }

    /**
     * Calidad = coherencia de la orientación de las crestas en el centro de la
     * imagen, combinada con la modulación relativa y la cobertura de la máscara.
     */
    private fun quality(w: Int, h: Int, norm: FloatArray, mask: FloatArray, std: FloatArray, bg: FloatArray, r1: Int): Int {
        val n = w * h
        val gx = FloatArray(n)
        val gy = FloatArray(n)
        // Central differences. The one-pixel border keeps gradient 0.
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val i = y * w + x
            gx[i] = (norm[i + 1] - norm[i - 1]) / 2f
            gy[i] = (norm[i + w] - norm[i - w]) / 2f
        }
        val blur = max(3, r1)
        val gxx = boxBlur(FloatArray(n) { gx[it] * gx[it] }, w, h, blur)
        val gyy = boxBlur(FloatArray(n) { gy[it] * gy[it] }, w, h, blur)
        val gxy = boxBlur(FloatArray(n) { gx[it] * gy[it] }, w, h, blur)

        val cohs = ArrayList<Float>()
        val mods = ArrayList<Float>()
        val stride = max(1, (w * h) / 60000)
        var inCenter = 0
        var inMask = 0
        for (pi in 0 until n step stride) {
            val x = pi % w
            val y = pi / w
            val dx = (x - w / 2f) / (w / 2f)
            val dy = (y - h / 2f) / (h / 2f)
            if (dx * dx + dy * dy < 0.6f) {
                inCenter++
                if (mask[pi] > 0.5f) {
                    inMask++
                    val den = gxx[pi] + gyy[pi] + 1e-6f
                    // Orientation coherence in 0..1: near 1 for parallel ridges, near 0 for
                    // isotropic texture. The 1e-6 avoids dividing by zero.
                    val num = sqrt((gxx[pi] - gyy[pi]) * (gxx[pi] - gyy[pi]) + 4f * gxy[pi] * gxy[pi])
                    cohs.add(num / den)
                    mods.add(std[pi] / maxOf(1f, bg[pi]))
                }
            }
        }
        // Fewer than 50 in-mask samples is too few for a median, so the result is 0.
        if (inCenter == 0 || cohs.size < 50) {
            lastQualityParts = "muestras=${cohs.size}/$inCenter"
            return 0
        }
        cohs.sort()
        mods.sort()
        val coh = cohs[cohs.size / 2]          // coherencia típica dentro de la huella
        val mod = mods[mods.size / 2]          // modulación típica relativa al fondo
        val cob = inMask.toFloat() / inCenter  // cobertura de la máscara en el centro
        lastQualityParts = "coh=%.3f mod=%.4f cob=%.3f".format(coh, mod, cob)
        // The square root is the geometric mean of the coherence and modulation factors. For
        // example, coh=0.5, mod=0.05 and cob=0.8 give 100.
        val sc = sqrt(smoothstep(0.25f, 0.5f, coh) * smoothstep(0.030f, 0.05f, mod)) *
            100f * smoothstep(0.45f, 0.8f, cob)
        return sc.roundToInt().coerceIn(0, 100)
    }

    /** Render a un bitmap del color elegido con alfa, a la resolución horneada.
     *
     *  El alfa es una sigmoide de la señal normalizada (invertida o no),
     *  multiplicada por la máscara. */
    fun render(p: Prepared, params: Params): Bitmap {
        val out = IntArray(p.w * p.h)
        // norm is negative where the pixel is darker than its background. With gain -1, dark
        // ridges become opaque ink.
        val gain = if (params.invert) 1f else -1f
        val rgb = params.color and 0x00FFFFFF
        for (i in out.indices) {
            val d = gain * p.norm[i]
            // At d == threshold the alpha is half the mask. A higher contrast sharpens the
            // transition.
            val s = 1f / (1f + exp(-params.contrast * (d - params.threshold)))
            val a = (s * p.mask[i] * 255f).roundToInt().coerceIn(0, 255)
            out[i] = (a shl 24) or rgb
        }
        return Bitmap.createBitmap(out, p.w, p.h, Bitmap.Config.ARGB_8888)
    }

    private fun smoothstep(e0: Float, e1: Float, x: Float): Float {
        val t = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    private fun percentile(a: FloatArray, q: Float): Float {
        val step = max(1, a.size / 20000)
        // Subsamples to at most about 20000 values. minOf guards the last index.
        val b = FloatArray((a.size + step - 1) / step) { a[minOf(it * step, a.size - 1)] }
        b.sort()
        // The 1e-3 floor keeps the later divisions and thresholds away from zero.
        return maxOf(1e-3f, b[((b.size - 1) * q).toInt()])
    }

    /** Box blur separable; devuelve un arreglo nuevo. */
    private fun boxBlur(src: FloatArray, w: Int, h: Int, r: Int): FloatArray {
        val tmp = FloatArray(w * h)
        val out = FloatArray(w * h)
        // The divisor is always 2r+1 because the edges are replicated by clamping.
        val d = (2 * r + 1).toDouble()
        for (y in 0 until h) {
            var acc = 0.0
            val row = y * w
            // Primes the window with clamped indices, repeating the edge pixel.
            for (x in -r..r) acc += src[row + x.coerceIn(0, w - 1)]
            for (x in 0 until w) {
                tmp[row + x] = (acc / d).toFloat()
                // Slides the window by adding the entering value and removing the leaving one.
                // Double limits the drift of the running sum.
                acc += src[row + minOf(x + r + 1, w - 1)] - src[row + maxOf(x - r, 0)]
            }
        }
        for (x in 0 until w) {
            var acc = 0.0
            for (y in -r..r) acc += tmp[y.coerceIn(0, h - 1) * w + x]
            for (y in 0 until h) {
                out[y * w + x] = (acc / d).toFloat()
                acc += tmp[minOf(y + r + 1, h - 1) * w + x] - tmp[maxOf(y - r, 0) * w + x]
            }
        }
        return out
    }
}
