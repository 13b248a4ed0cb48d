package com.lanlenix.optihuella

/**
 * Una interfaz mínima para que el mismo cálculo de tangentes alimente distintos destinos
 * (p. ej. un Path de Android).
 */
interface InkPathSink {
    /**
     * InkContour.emit calls moveTo, one segment per edge, then close.
     */
    fun moveTo(x: Float, y: Float)
    fun lineTo(x: Float, y: Float)
    fun cubicTo(c1x: Float, c1y: Float, c2x: Float, c2y: Float, x: Float, y: Float)
    fun close()
}
