package com.lanlenix.optihuella

import kotlin.math.max
import kotlin.math.sqrt

/**
 * De una ráfaga de fotos al disparar elige AUTOMÁTICAMENTE la más nítida
 * del DEDO. Para no quedarse con la foto mejor ENFOCADA del FONDO en vez
 * de la del DEDO, la nitidez se mide SOLO sobre la zona del dedo (máscara
 * de [RidgeField.zone]). Si de una foto casi no quedó nada de dedo en la
 * zona, esa foto se puntúa sobre todo el frame.
 *
 * La nitidez es la energía del gradiente por píxel sobre la zona, menos el
 * ruido propio medido de cada foto, normalizada por la luminancia media.
 *
 * Inputs: las imágenes originales del disparo. El análisis usa copias
 * reducidas.
 */
object BurstPicker {

    /**
     * @param bestIndex índice de la foto ganadora.
     * @param scores nitidez normalizada por imagen.
     * @param zoneFractions qué fracción de su frame ocupó el dedo (0..1).
     */
    class Result(
        val bestIndex: Int,
        val scores: FloatArray,
        val zoneFractions: FloatArray,
    ) {
        /** Ventaja relativa del ganador sobre el segundo (0 = empate). */
        val margin: Float
            get() {
                if (scores.size < 2 || bestIndex < 0) return 0f
                val runnerUp = scores.indices.filter { it != bestIndex }.maxOf { scores[it] }
                // When the runner-up scores 0 or less, the margin is reported as 1. Example:
                // scores 6 and 4 give 6/4 − 1 = 0.5.
                return if (runnerUp > 0f) (scores[bestIndex] / runnerUp) - 1f else 1f
            }
    }

    fun pick(
        frames: List<GrayImage>,
        sharpSide: Int = QualityThresholds.BURST_SHARP_SIDE,
        zoneSide: Int = QualityThresholds.BURST_ZONE_SIDE,
    ): Result {
        // An empty burst returns bestIndex −1 with empty arrays, and margin then reports 0.
        if (frames.isEmpty()) return Result(-1, FloatArray(0), FloatArray(0))
        val down = frames.map { VisionMath.downscale(it, sharpSide) }

        // Máscara de zona del dedo en miniatura; se proyecta a la escala
        // de análisis por vecino más cercano.
        val zones = frames.indices.map {
            zoneOn(frames[it], down[it], zoneSide)
        }
        val zoneFractions = FloatArray(frames.size) { zi ->
            zones[zi].count { it }.toFloat() / zones[zi].size
        }

        // Zona COMÚN a toda la ráfaga (unión de las máscaras) si todas tienen
        // la misma resolución de análisis; si no, cada una usa su propia máscara.
        val commonZone = if (down.all { it.width == down[0].width && it.height == down[0].height })
            // zones[i] has one entry per pixel of down[i], so same-sized frames give same-length
            // masks. Scoring every frame over one shared zone keeps their scores comparable.
            BooleanArray(zones[0].size) { i -> zones.any { it[i] } } else null

        val raw = FloatArray(frames.size) { i -> sharpness(down[i], commonZone ?: zones[i]) }
        var best = 0
        // The strict > keeps the earliest frame on ties. If every score is 0, frame 0 wins.
        for (i in raw.indices) if (raw[i] > raw[best]) best = i
        return Result(best, raw, zoneFractions)
    }

    private fun zoneOn(full: GrayImage, big: GrayImage, zoneSide: Int): BooleanArray {
        val small = VisionMath.downscale(full, zoneSide)
        val field = RidgeField(small.width, small.height)
        field.compute(small.pixels)
        val mask = BooleanArray(big.width * big.height)
        for (y in 0 until big.height) {
            // The Long product avoids Int overflow. floor(y·small.height/big.height) is always
            // below small.height, so the index stays in range.
            val sy = (y.toLong() * small.height / big.height).toInt()
            for (x in 0 until big.width) {
                val sx = (x.toLong() * small.width / big.width).toInt()
                mask[y * big.width + x] = field.zone[sy * small.width + sx]
            }
        }
        return mask
    }

    /**
     * Energía del gradiente SOLO en la zona, menos el ruido propio de la
     * foto, normalizada por luminancia media. Si la zona queda casi vacía
     * (no se vio dedo), se puntúa sobre todo el frame.
     */
    internal fun sharpness(img: GrayImage, zone: BooleanArray): Float {
        val w = img.width
        val h = img.height
        val px = img.pixels
        // Integer division: a 1600×1200 frame needs at least 19200 zone pixels. Below that, the
        // whole frame is scored.
        val zoneUsable = zone.count { it } >= w * h / 100  // ≥1% del frame
        val mask = if (zoneUsable) zone else null
        var acc = 0.0
        var lum = 0.0
        var n = 0
        // The one-pixel border is skipped because the central differences read both neighbours.
        for (y in 1 until h - 1) {
            for (x in 1 until w - 1) {
                val i = y * w + x
                if (mask != null && !mask[i]) continue
                val gx = 0.5f * (px[i + 1] - px[i - 1])
                val gy = 0.5f * (px[i + w] - px[i - w])
                acc += gx * gx + gy * gy
                lum += px[i]
                n++
            }
        }
        if (n == 0) return 0f
        val noise = VisionMath.noiseSigma(px, w, h, mask)
        // Subtracts the noise variance from the mean gradient energy, clamped at 0 so a noisy flat
        // frame cannot go negative.
        val signal = max(0.0, acc / n - noise * noise)   // energía de detalle sin ruido
        // The floor of 1 avoids dividing by zero on a black frame.
        val meanLum = max(1.0, lum / n)                  // luminancia media
        // Example: signal 16 and meanLum 80 give 4·100/80 = 5.
        return (sqrt(signal) * 100.0 / meanLum).toFloat()
    }
}
