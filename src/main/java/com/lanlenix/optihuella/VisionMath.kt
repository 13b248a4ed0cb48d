package com.lanlenix.optihuella

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Matemática compartilhada de processamento de imagem: box blur, redimensionamento por
 * área, tamanho ajustado e estimativa de ruído.
 */
object VisionMath {

    /** smoothstep clássico (GLSL/Metal): transição suave entre e0 e e1, já saturada. */
    fun smoothstep(e0: Float, e1: Float, x: Float): Float {
        val t = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /**
     * Box blur separável com bordas replicadas. [dst] pode aliasar [src]: o resultado
     * horizontal passa por [tmp] e a passada vertical não relê pixels já sobrescritos.
     */
    fun boxBlur(
        src: FloatArray,
        dst: FloatArray,
        tmp: FloatArray,
        w: Int,
        h: Int,
        r: Int,
    ) {
        val n = w * h
        if (r <= 0) {
            if (dst !== src) src.copyInto(dst, 0, 0, n)
            return
        }

        // Each output is the mean of 2r+1 samples; r = 2 gives a 5-wide window and scale 0.2.
        val scale = 1.0f / (r * 2 + 1)

        // Horizontal: src → tmp, ventana deslizante.
        for (y in 0 until h) {
            val row = y * w
            var s = 0f
            for (x in -r..r) s += src[x.coerceIn(0, w - 1) + row]
            for (x in 0 until w) {
                tmp[row + x] = s * scale
                // Slide right: add the sample entering at x+r+1 and drop the one leaving at x-r,
                // both clamped so edge pixels repeat.
                s += src[min(x + r + 1, w - 1) + row] - src[max(x - r, 0) + row]
            }
        }
        // Vertical: tmp → dst; o dst ainda não foi escrito, então não há sobreposição.
        for (x in 0 until w) {
            var s = 0f
            for (y in -r..r) s += tmp[y.coerceIn(0, h - 1) * w + x]
            for (y in 0 until h) {
                dst[y * w + x] = s * scale
                s += tmp[min(y + r + 1, h - 1) * w + x] - tmp[max(y - r, 0) * w + x]
            }
        }
    }

    /** Versão que aloca a saída e o buffer temporário. */
    fun boxBlur(src: FloatArray, w: Int, h: Int, r: Int): FloatArray {
        val n = w * h
        val out = FloatArray(n)
        val tmp = FloatArray(n)
        boxBlur(src, out, tmp, w, h, r)
        return out
    }

    /**
     * Média por área com fronteiras calculadas uma vez por eixo. Quando [sat] existe,
     * registra em cada bloco a fração de pixels com valor maior ou igual a [satLevel].
     */
    inline fun downscaleArea(
        x0: Int,
        y0: Int,
        rw: Int,
        rh: Int,
        outW: Int,
        outH: Int,
        out: FloatArray,
        sat: FloatArray?,
        satLevel: Float,
        get: (Int, Int) -> Float,
    ) {
        val xs = IntArray(outW)
        val xe = IntArray(outW)
        for (x in 0 until outW) {
            // Long arithmetic keeps x * rw from overflowing Int on large sizes.
            xs[x] = x0 + (x.toLong() * rw / outW).toInt()
            // Each block gets at least one source column, so when outW exceeds rw the area never
            // becomes zero.
            xe[x] = max(xs[x] + 1, x0 + ((x + 1L) * rw / outW).toInt())
        }
        for (y in 0 until outH) {
            val ys = y0 + (y.toLong() * rh / outH).toInt()
            val ye = max(ys + 1, y0 + ((y + 1L) * rh / outH).toInt())
            for (x in 0 until outW) {
                val xs0 = xs[x]
                val xe0 = xe[x]
                var sum = 0f
                var saturated = 0
                for (yy in ys until ye) {
                    for (xx in xs0 until xe0) {
                        val v = get(xx, yy)
                        sum += v
                        if (v >= satLevel) saturated++
                    }
                }
                val index = y * outW + x
                val area = ((ye - ys) * (xe0 - xs0)).toFloat()
                out[index] = sum / area
                if (sat != null) sat[index] = saturated / area
            }
        }
    }

    /** Tamaño preservando a proporção para que o lado maior caiba em [maxSide] (nunca amplia). */
    fun fitSize(w: Int, h: Int, maxSide: Int): IntArray {
        // For example, 4000x3000 with maxSide 1000 gives scale 0.25 and 1000x750; each side stays
        // at least 1.
        val scale = min(1f, maxSide / max(w, h).toFloat())
        return intArrayOf(
            max(1, (w * scale).roundToInt()),
            max(1, (h * scale).roundToInt()),
        )
    }

    /** Redimensiona por média de área para o lado maior caber em [maxSide] (mantém a proporção). */
    fun downscale(img: GrayImage, maxSide: Int): GrayImage {
        val fit = fitSize(img.width, img.height, maxSide)
        val ow = fit[0]
        val oh = fit[1]
        // When the image is already small enough, the same instance is returned, not a copy.
        if (ow == img.width && oh == img.height) return img
        val out = FloatArray(ow * oh)
        val pixels = img.pixels
        val width = img.width
        // satLevel has no effect here because no saturation array is passed.
        downscaleArea(0, 0, img.width, img.height, ow, oh, out, null, 1f) { x, y ->
            pixels[y * width + x]
        }
        return GrayImage(ow, oh, out)
    }

    /**
     * Estima o sigma do ruído pela mediana do valor absoluto do laplaciano (máscara de
     * Immerkaer), com amostragem determinística em passo fixo sobre os pixels internos.
     * [sel], quando presente, restringe os pixels considerados.
     */
    fun noiseSigma(g: FloatArray, w: Int, h: Int, sel: BooleanArray?): Float {
        if (w < 3 || h < 3) return 0f
        // At most about 40,000 pixels are sampled; a 1000x1000 image gives step 25.
        val step = max(1, w * h / 40_000)
        // There is room for every sampled index, since there are at most w*h/step + 1 of them.
        val buf = FloatArray(w * h / step + 1)
        var count = 0
        var index = w + 1
        // The range keeps the 3x3 mask inside rows 1 to h-2; the column test below skips the left
        // and right edges.
        while (index < (h - 1) * w - 1) {
            val x = index % w
            if (x >= 1 && x < w - 1 && (sel == null || sel[index])) {
                val laplacian = g[index - w - 1] - 2f * g[index - w] + g[index - w + 1] -
                    2f * g[index - 1] + 4f * g[index] - 2f * g[index + 1] +
                    g[index + w - 1] - 2f * g[index + w] + g[index + w + 1]
                buf[count++] = abs(laplacian)
            }
            index += step
        }
        // With too few samples the median is not stable, so no noise is reported.
        if (count < 20) return 0f
        val values = buf.copyOf(count)
        values.sort()
        // Mediana dividida por 6 · 0.6745.
        return values[count / 2] / 4.047f
    }
}
