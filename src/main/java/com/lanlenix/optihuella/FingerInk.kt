package com.lanlenix.optihuella

import android.graphics.Bitmap

/**
 * Tinta de huella lista para dibujar.
 *
 *   trace  -> contornos vectoriales del trazado (opcional).
 *   bitmap -> mapa con alfa de la tinta (opcional).
 *   color  -> entero RGB (sin alfa) de la tinta.
 *
 * Al menos uno de `trace` o `bitmap` tiene que estar presente.
 */
class FingerInk(
    val trace: InkTrace?,
    val bitmap: Bitmap?,
    val color: Int,
) {
    init {
        require(trace != null || bitmap != null) { "Hace falta la geometría o el mapa de bits" }
    }

    companion object {
        /**
         * Crea la tinta a partir de un mapa con alfa: el color es el del primer
         * píxel con alfa mayor que 128, y si `vector` está activo se traza
         * además la geometría vectorial.
         */
        fun fromBitmap(
            bmp: Bitmap,
            vector: Boolean = true,
            opt: SvgTracer.Options = SvgTracer.Options(),
        ): FingerInk {
            val px = InkExportAndroid.pixels(bmp)
            var color = 0
            for (c in px) {
                // ushr keeps the alpha byte in 0..255 (shr would go negative above 127). If no
                // pixel has alpha above 128, color stays 0, which is black.
                if (c ushr 24 > 128) { color = c and 0x00FFFFFF; break }
            }
            // The same pixel array feeds both the color scan and the tracer.
            val trace = if (vector) {
                SvgTracer.traceArgb(px, bmp.width, bmp.height, opt)
            } else null
            return FingerInk(trace, bmp, color)
        }
    }
}
