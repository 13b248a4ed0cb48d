// Stand-in for CameraX's androidx.camera.core.resolutionselector ResolutionSelector and
// ResolutionStrategy (CameraX is not served by any registry): the bound size asked for the analysis
// stream, in sensor orientation. The stand-in sensor serves that size exactly, so no fallback is
// ever needed.
package androidx.camera.core.resolutionselector

import android.util.Size

/**
 * fallbackRule is ignored, unlike CameraX, which uses it when boundSize is not supported.
 */
class ResolutionStrategy(val boundSize: Size, fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
    }
}

class ResolutionSelector private constructor(val resolutionStrategy: ResolutionStrategy?) {
    class Builder {
        private var strategy: ResolutionStrategy? = null
        fun setResolutionStrategy(s: ResolutionStrategy) = apply { strategy = s }
        fun build() = ResolutionSelector(strategy)
    }
}
