// Stand-in for CameraX's androidx.camera.core.Preview (CameraX is not served by any registry). The
// stand-in's SurfaceProvider takes the upright frame as a Bitmap instead of CameraX's
// SurfaceRequest; CaptureActivity only passes PreviewView.surfaceProvider through, as with CameraX.
package androidx.camera.core

import android.graphics.Bitmap

class Preview private constructor() : UseCase() {
    @Volatile private var provider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) { this.provider = provider }

    internal fun show(frame: Bitmap) { provider?.onFrame(frame) }

    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    class Builder {
        fun build() = Preview()
    }
}
