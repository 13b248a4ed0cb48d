package com.lanlenix.optihuella

/**
 * Auto-envío (sin disparo manual): cuando la huella se mantiene buena y quieta
 * durante `stableMs`, la app dispara sola y luego espera `cooldownMs`.
 */
class AutoCapture(
    val stableMs: Long = QualityThresholds.AUTO_STABLE_MS,
    val fireScore: Int = QualityThresholds.AUTO_FIRE_SCORE,
    val keepScore: Int = QualityThresholds.AUTO_KEEP_SCORE,
    val cooldownMs: Long = QualityThresholds.AUTO_COOLDOWN_MS,
    val messageHoldMs: Long = QualityThresholds.MESSAGE_HOLD_MS,
    val maxFrameGapMs: Long = QualityThresholds.MAX_FRAME_GAP_MS,
) {

    enum class Phase { BUSCANDO, ESTABLE, DISPARO, ENFRIANDO }

    data class Status(
        val phase: Phase,
        val progress: Float,
        val message: CaptureIssue,
        val diagnosis: CaptureDiagnosis,
        val fire: Boolean,
    )

    init {
        /**
         * Keeping keepScore at or below fireScore lets a window opened at fireScore survive small
         * dips. A positive stableMs keeps the progress division finite.
         */
        require(keepScore <= fireScore) { "keepScore debe ser ≤ fireScore" }
        require(stableMs > 0) { "stableMs debe ser positivo" }
    }

    // -- estado de la instancia (no estático) --
    var phase = Phase.BUSCANDO
        private set
    private var stableSince = 0L
    private var cooldownUntil = 0L
    var progress = 0f
        private set
    var fireCount = 0
        private set

    // -- seguimiento de frames y del aviso mostrado --
    private var lastT = Long.MIN_VALUE
    private var shown: CaptureIssue? = null
    private var candidate: CaptureIssue? = null
    private var candidateSince = 0L

    /**
     * stableSince and cooldownUntil are not cleared here. Phase BUSCANDO rewrites stableSince
     * before it is read, and cooldown is only checked in ENFRIANDO or DISPARO. With shown cleared,
     * the next message appears at once.
     */
    fun reset() {
        phase = Phase.BUSCANDO
        progress = 0f
        fireCount = 0
        lastT = Long.MIN_VALUE
        shown = null
        candidate = null
    }

    fun update(m: FrameMetrics, tMs: Long): Status {
        val d = CaptureDiagnoser.diagnose(m)

        // Un salto de tiempo demasiado largo entre análisis no equivale a estabilidad: el
        // hueco pudo haber ocultado quemados, desenfoque o una salida del marco.
        val gapInvalidatesStability = lastT != Long.MIN_VALUE &&
            (tMs < lastT || tMs - lastT > maxFrameGapMs)
        lastT = tMs

        // Unknown motion counts as unstable, so a window is never opened or kept on frames without
        // motion data.
        val unstableNow = !d.fingerPresent ||
            CaptureIssue.OSCURO in d.issues || !m.motionKnown || m.motion > QualityThresholds.MOTION_MAX
        val ready = d.ready && m.score >= fireScore && m.motionKnown
        val keep = !unstableNow && m.score >= keepScore

        // Ventanas de enfriamiento/disparo gestionadas por tiempo y estado estable.
        when (phase) {
            Phase.ENFRIANDO, Phase.DISPARO -> {
                // Cooling only holds while tMs lies within one cooldown after the fire. For
                // example, a fire at 10000 gives cooldownUntil 12500, so 11000 is cooling and
                // 12500 is searching. A clock that jumps backwards also ends the cooldown.
                val cooling = tMs < cooldownUntil && tMs >= cooldownUntil - cooldownMs
                phase = if (cooling) Phase.ENFRIANDO else Phase.BUSCANDO
                progress = 0f
                if (phase == Phase.BUSCANDO && ready) { phase = Phase.ESTABLE; stableSince = tMs }
            }
            Phase.BUSCANDO -> {
                progress = 0f
                if (ready) { phase = Phase.ESTABLE; stableSince = tMs }
            }
            Phase.ESTABLE -> {
                if (gapInvalidatesStability || !keep) {
                    phase = Phase.BUSCANDO; progress = 0f
                    // Sin hueco, un frame listo abre de inmediato una ventana nueva;
                    // tras un hueco se vuelve a buscar.
                    if (!gapInvalidatesStability && ready) {
                        phase = Phase.ESTABLE; stableSince = tMs
                    }
                }
            }
        }

        var fire = false
        if (phase == Phase.ESTABLE) {
            // For example, with stableSince 1000, tMs 1400 and stableMs 800, progress is 0.5. The
            // clamp keeps it within 0..1.
            progress = ((tMs - stableSince).toFloat() / stableMs).coerceIn(0f, 1f)
            if (progress >= 1f) {
                fire = true
                fireCount++
                phase = Phase.DISPARO
                cooldownUntil = tMs + cooldownMs
            }
        }

        // Si el diagnóstico está listo pero la puntuación no llega a fireScore, se da una
        // pista concreta; si no, el aviso principal del diagnóstico.
        val raw = when {
            d.ready && m.score < fireScore -> hintBelowScore(m)
            else -> d.main
        }
        // While stable or firing, LISTO becomes the shown message. After a drop, any new message
        // has to hold for messageHoldMs before it replaces LISTO.
        val msg = if (phase == Phase.ESTABLE || phase == Phase.DISPARO)
            { candidate = null; shown = CaptureIssue.LISTO; CaptureIssue.LISTO }
            else holdMessage(raw, tMs)

        return Status(phase, progress, msg, d, fire)
    }

    /** Pista para una huella lista cuya puntuación no alcanza `fireScore`. */
    private fun hintBelowScore(m: FrameMetrics): CaptureIssue = when {
        m.sharpness < QualityThresholds.SHARPNESS_GOOD -> CaptureIssue.DESENFOCADO
        m.coverage < QualityThresholds.SCORE_COVERAGE_GOOD -> CaptureIssue.PEQUENO
        m.offset > QualityThresholds.SCORE_OFFSET_OK -> CaptureIssue.DESCENTRADO
        m.burnedFraction > QualityThresholds.BURNED_MAX * 0.3f -> CaptureIssue.BRILLO
        m.luminance > 220.0f -> CaptureIssue.BRILLO
        else -> CaptureIssue.CASI
    }

    /** Un aviso nuevo debe mantenerse `messageHoldMs` antes de reemplazar al aviso
     *  visible, para que frames sueltos no hagan parpadear el mensaje. */
    private fun holdMessage(now: CaptureIssue, tMs: Long): CaptureIssue {
        val visible = shown
        if (visible == null) { shown = now; candidate = null; return now }
        if (now == visible) { candidate = null; return visible }
        // A different candidate restarts the timer. For example, with messageHoldMs 350, a
        // candidate first seen at 1000 takes over at 1350 or later.
        if (candidate != now) { candidate = now; candidateSince = tMs }
        if (tMs - candidateSince >= messageHoldMs) {
            shown = now; candidate = null
        }
        return shown!!
    }
}
