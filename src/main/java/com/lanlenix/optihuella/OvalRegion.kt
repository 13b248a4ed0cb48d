package com.lanlenix.optihuella

import kotlin.math.max

/**
 * Área del óvalo del visor respecto al frame de la cámara, como fracciones normalizadas (0..1) del
 * frame SIN rotar. Se modela como elipse.
 *
 * Las constantes GUIDE_* definen la posición y tamaño del óvalo en pantalla (fracciones del
 * visor). [fromGuide] las traduce a coordenadas del frame.
 */
data class OvalRegion(
    val cx: Float,
    val cy: Float,
    val rx: Float,
    val ry: Float,
) {
    init {
        require(rx > 0f && ry > 0f) { "Los radios del óvalo deben ser positivos" }
    }

    /**
     * Caja englobadora (left, top, right, bottom) en píxeles del frame sin rotar, ampliada
     * [margin] (fracción de los radios).
     */
    internal fun boundsPx(w: Int, h: Int, margin: Float): IntArray {
        val k = 1f + margin
        val rxPx = rx * k * w
        val ryPx = ry * k * h
        val left = (cx * w - rxPx).toInt().coerceIn(0, w - 1)
        val top = (cy * h - ryPx).toInt().coerceIn(0, h - 1)
        // The +0.999 rounds the edge up, and the coerceIn lower bound keeps the box at least one
        // pixel wide.
        val right = (cx * w + rxPx + 0.999f).toInt().coerceIn(left + 1, w)
        val bottom = (cy * h + ryPx + 0.999f).toInt().coerceIn(top + 1, h)
        return intArrayOf(left, top, right, bottom)
    }

    companion object {
        /** Óvalo de la guía: centro y “zoom” como fracciones del visor. */
        const val GUIDE_CX = 0.5f
        const val GUIDE_CY = 0.45f
        const val GUIDE_WIDTH = 0.58f   // ancho = 58 % del visor
        const val GUIDE_ASPECT = 1.38f  // alto / ancho

        /** Toda la imagen. */
        val FULL = OvalRegion(0.5f, 0.5f, 0.5f, 0.5f)

        /**
         * Mapea el óvalo de pantalla (en coordenadas de vista) a la región en el frame de la
         * cámara. Imita el modelo del PreviewView con ScaleType.FILL_CENTER:
         *  - El frame se rota según [rotationDegrees] y se escala uniformemente
         *    (max, para que cubra el visor) y se recorta centrado.
         *  - Una fracción (px,py) de la vista cae en el frame rotado en
         *    contentX = (frameWRot/2) + (px·viewW - viewW/2) / scale   (ídem para Y),
         *    y luego se des-rota al frame sin rotar.
         */
        fun fromGuide(
            frameW: Int,
            frameH: Int,
            viewW: Int,
            viewH: Int,
            rotationDegrees: Int,
        ): OvalRegion {
            // Normalizes to 0..359 so negative rotations work as well, for example -90 becomes
            // 270.
            val rot = ((rotationDegrees % 360) + 360) % 360
            require(rot % 90 == 0) { "Rotación no soportada: $rotationDegrees" }

            val swapped = rot == 90 || rot == 270
            val fwRot = (if (swapped) frameH else frameW).toFloat()
            val fhRot = (if (swapped) frameW else frameH).toFloat()
            val vW = viewW.toFloat()
            val vH = viewH.toFloat()
            // The larger factor makes the frame cover the view. For a 640×480 frame at 90° in a
            // 1080×1920 view, max(1080/480, 1920/640) gives scale 3.
            val scale = max(vW / fwRot, vH / fhRot)

            // The view centre always maps to 0.5. Other points move away from the centre by their
            // view offset divided by scale.
            fun mapX(px: Float): Float = (fwRot / 2f + (px * vW - vW / 2f) / scale) / fwRot
            fun mapY(py: Float): Float = (fhRot / 2f + (py * vH - vH / 2f) / scale) / fhRot

            // Tamaño del óvalo en pantalla: ancho según GUIDE_WIDTH, alto según GUIDE_ASPECT.
            val ovalWpx = vW * GUIDE_WIDTH
            val ovalHpx = ovalWpx * GUIDE_ASPECT

            val cxRot = mapX(GUIDE_CX)
            val cyRot = mapY(GUIDE_CY)
            // Radii are normalized by the rotated frame dimension, so rx and ry use different
            // bases.
            val rxRot = (ovalWpx / 2f) / scale / fwRot
            val ryRot = (ovalHpx / 2f) / scale / fhRot

            return when (rot) {
                0 -> OvalRegion(cxRot, cyRot, rxRot, ryRot)
                // Un-rotating 90° or 270° swaps the axes, so the centre coordinates and the radii
                // trade places.
                90 -> OvalRegion(cyRot, 1f - cxRot, ryRot, rxRot)
                180 -> OvalRegion(1f - cxRot, 1f - cyRot, rxRot, ryRot)
                else -> OvalRegion(1f - cyRot, cxRot, ryRot, rxRot) // 270
            }
        }
    }
}
