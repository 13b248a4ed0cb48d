package com.lanlenix.optihuella

/**
 * Resultado de trazar la imagen: contornos vectoriales, sin los píxeles.
 */
class InkTrace(
    val width: Int,
    val height: Int,
    val contours: List<InkContour>,
) {
    val holeCount: Int get() = contours.count { it.isHole }
    /**
     * Counts every contour that is not a hole as outer.
     */
    val outerCount: Int get() = contours.size - holeCount
    val pointCount: Int get() = contours.sumOf { it.size }

    /**
     * Emite todo el trazo a [sink], escalado por [scale] y desplazado por
     * [dx]/[dy].
     */
    fun emit(
        sink: InkPathSink,
        scale: Float = 1f,
        dx: Float = 0f,
        dy: Float = 0f,
    ) {
        contours.forEach { it.emit(sink, scale, dx, dy) }
    }

    /**
     * Rectángulo que contiene el trazo: `[xMin, yMin, xMax, yMax]` con la
     * escala y el origen por defecto de [emit]. Incluye los puntos de
     * control de las curvas, así que es una caja que envuelve la curva,
     * no necesariamente la más ceñida.
     * `null` sin contornos.
     */
    fun bounds(): FloatArray? {
        // Without contours the sentinel values would be returned unchanged.
        if (contours.isEmpty()) return null
        // Starts inverted so the first added point sets all four edges; -Float.MAX_VALUE is the
        // lowest float, unlike Float.MIN_VALUE.
        val b = floatArrayOf(
            Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE,
        )
        fun add(x: Float, y: Float) {
            if (x < b[0]) b[0] = x
            if (y < b[1]) b[1] = y
            if (x > b[2]) b[2] = x
            if (y > b[3]) b[3] = y
        }
        emit(object : InkPathSink {
            override fun moveTo(x: Float, y: Float) = add(x, y)
            override fun lineTo(x: Float, y: Float) = add(x, y)
            override fun cubicTo(c1x: Float, c1y: Float, c2x: Float, c2y: Float, x: Float, y: Float) {
                add(c1x, c1y); add(c2x, c2y); add(x, y)
            }
            // Closing a contour adds no new point.
            override fun close() = Unit
        })
        return b
    }
}
