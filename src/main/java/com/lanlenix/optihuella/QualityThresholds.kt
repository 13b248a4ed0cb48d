/*
 * Groups capture-quality limits as compile-time constants in one object: scores, fractions, pixel
 * sides, luminance levels and millisecond durations, with every _MS entry typed as Long.
 */
package com.lanlenix.optihuella

/**
 * Fuente única de los umbrales de calidad de captura.
 */
object QualityThresholds {

    const val ACUTANCE_PERIOD = 12.0f
    /**
     * 1280 by 960 gives a 4:3 ratio between the long and short sides.
     */
    const val ANALYSIS_LONG = 1280
    const val ANALYSIS_SHORT = 960
    /** Pausa tras una auto-toma antes de poder volver a disparar. */
    const val AUTO_COOLDOWN_MS = 2500L
    /**
     * The firing score of 70 sits 12 points above the keep score of 58.
     */
    const val AUTO_FIRE_SCORE = 70
    const val AUTO_KEEP_SCORE = 58
    const val AUTO_STABLE_MS = 800L
    const val BURNED_MAX = 0.03f
    const val BURST_SHARP_SIDE = 1600
    const val BURST_ZONE_SIDE = 320
    /** Cobertura por debajo de la cual no es un dedo. */
    const val COVERAGE_FINGER = 0.20f
    /**
     * Coverage limits rise in order: 0.20 for COVERAGE_FINGER, 0.50 here, then 0.6 for
     * REPORT_COVERAGE_MIN.
     */
    const val COVERAGE_MIN = 0.50f
    const val DARK_FRACTION_MAX = 0.5f
    const val DARK_LEVEL = 25.0f
    const val LUM_BRIGHT = 235.0f
    const val LUM_DARK = 50.0f
    const val MAX_FRAME_GAP_MS = 600L
    const val MESSAGE_HOLD_MS = 350L
    const val MOTION_MAX = 0.06f
    const val MOTION_SIDE = 96
    const val OFFSET_MAX = 0.18f
    const val REPORT_ACUTANCE_MIN = 1.045f
    const val REPORT_BLUR_CONTRAST_GATE = 0.060f
    /**
     * At 0.02 this report limit is tighter than BURNED_MAX at 0.03, while REPORT_OFFSET_MAX at
     * 0.22 is looser than OFFSET_MAX at 0.18.
     */
    const val REPORT_BURNED_MAX = 0.02f
    const val REPORT_CONTRAST_MIN = 0.03f
    const val REPORT_COVERAGE_MIN = 0.6f
    const val REPORT_HOLES_MAX = 0.015f
    const val REPORT_HOLE_MIN_AREA = 0.006f
    const val REPORT_NOISE_MAX = 0.04f
    const val REPORT_OFFSET_MAX = 0.22f
    const val RIDGE_COHERENCE = 0.55f
    const val RIDGE_MAX_MODULATION = 0.30f
    const val RIDGE_MIN_MODULATION = 0.008f
    const val RIDGE_ZONE_FILL = 0.5f
    const val ROI_MARGIN = 0.1f
    const val SATURATED_LEVEL = 250
    const val SCORE_BURNED_BAD = 0.1f
    const val SCORE_COHERENCE_GOOD = 0.75f
    const val SCORE_COHERENCE_LOW = 0.45f
    const val SCORE_COVERAGE_GOOD = 0.65f
    const val SCORE_COVERAGE_LOW = 0.35f
    const val SCORE_OFFSET_BAD = 0.3f
    const val SCORE_OFFSET_OK = 0.1f
    const val SCORE_SHARP_LOW = 2.0f
    /**
     * The good sharpness level of 3.3 lies above the 2.5 minimum.
     */
    const val SHARPNESS_GOOD = 3.3f
    const val SHARPNESS_MIN = 2.5f
    const val WORK_SIDE = 400
}
