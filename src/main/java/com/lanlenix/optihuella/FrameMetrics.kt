package com.lanlenix.optihuella

import kotlin.math.sqrt

/**
 * Métricas de calidad de un frame, en coordenadas de la imagen de trabajo.
 */
data class FrameMetrics(
    val sharpness: Float,
    val luminance: Float,
    val burnedFraction: Float,   // fracción de píxeles quemados
    val darkFraction: Float,
    val coverage: Float,
    val offsetX: Float,
    val offsetY: Float,
    val coherence: Float,
    val ridgeContrast: Float,
    val motion: Float,           // movimiento frame a frame vs anterior (negativo = no calculado)
    val score: Int,              // índice de calidad general
    val workWidth: Int = 0,      // tamaño de la imagen de trabajo sobre la que
    val workHeight: Int = 0,     // se calcularon las métricas
    /** Tiempo de análisis de este frame, ms. */
    val elapsedMs: Float = 0f,
) {
    /**
     * Euclidean distance of the offset from the guide centre, e.g. offsetX 3 and offsetY 4 give 5.
     */
    val offset: Float get() = sqrt(offsetX * offsetX + offsetY * offsetY)
    /**
     * Zero counts as known motion; only negative values mean it was not computed.
     */
    val motionKnown: Boolean get() = motion >= 0f
}
