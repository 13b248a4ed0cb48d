package com.lanlenix.optihuella

object CaptureDiagnoser {

    /**
     * Clasifica el frame y devuelve el issue de mayor prioridad más TODOS los
     * problemas detectados, ordenados por prioridad. Las métricas de geometría
     * (offset/cobertura/nitidez) SOLO se evalúan si HAY dedo: si no se ve dedo
     * se reporta SIN_DEDO junto a OSCURO/BRILLO/MOVIMIENTO si aplican.
     */
    fun diagnose(m: FrameMetrics): CaptureDiagnosis {
        val issues = ArrayList<CaptureIssue>(4)

        // Too dark means a mean below 50 or more than half the pixels dark, either one alone.
        val tooDark = m.luminance < QualityThresholds.LUM_DARK || m.darkFraction > QualityThresholds.DARK_FRACTION_MAX
        // Coverage from 0.2 up to 0.5 counts as a finger but also raises PEQUENO.
        val hasFinger = m.coverage >= QualityThresholds.COVERAGE_FINGER

        // 1) Ambiente: se evalúa siempre.
        if (tooDark) issues += CaptureIssue.OSCURO
        if (!hasFinger) issues += CaptureIssue.SIN_DEDO
        if (m.burnedFraction > QualityThresholds.BURNED_MAX || m.luminance > QualityThresholds.LUM_BRIGHT) {
            issues += CaptureIssue.BRILLO
        }

        // 2) Geometría: solo si HAY dedo (si no hay, son métricas vacías).
        if (hasFinger) {
            if (m.offset > QualityThresholds.OFFSET_MAX) issues += CaptureIssue.DESCENTRADO
            if (m.coverage < QualityThresholds.COVERAGE_MIN) issues += CaptureIssue.PEQUENO
            if (m.sharpness < QualityThresholds.SHARPNESS_MIN) issues += CaptureIssue.DESENFOCADO
        }

        // El movimiento se evalúa haya o no dedo, solo si se conoce.
        if (m.motionKnown && m.motion > QualityThresholds.MOTION_MAX) issues += CaptureIssue.MOVIMIENTO

        // Prioridad: orden de declaración del enum (más alta primero).
        issues.sortBy { it.ordinal }
        // No issues means LISTO. CASI is never added here.
        val main = issues.firstOrNull() ?: CaptureIssue.LISTO
        // fingerPresent is also false when the frame is too dark, even if coverage reached 0.2.
        return CaptureDiagnosis(main, issues, hasFinger && !tooDark)
    }
}
