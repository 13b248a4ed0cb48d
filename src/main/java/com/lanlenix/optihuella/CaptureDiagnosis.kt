package com.lanlenix.optihuella

/**
 * Resultado del diagnóstico: el issue principal a mostrar, el set completo de
 * problemas (ordenado por prioridad) y si hay dedo presente.
 */
data class CaptureDiagnosis(
    val main: CaptureIssue,
    val issues: List<CaptureIssue>,
    val fingerPresent: Boolean,
) {
    /**
     * Only the main issue's text is shown. The other entries in issues have no message here.
     */
    val message: String get() = main.message

    /** ¿Está la toma lista (sin ningún problema)? */
    val ready: Boolean get() = main == CaptureIssue.LISTO
}
