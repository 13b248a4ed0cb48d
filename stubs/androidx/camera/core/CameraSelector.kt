// Stand-in for CameraX's androidx.camera.core.CameraSelector (CameraX is not served by any
// registry): only the back-camera selector that CaptureActivity binds.
package androidx.camera.core

/**
 * Selects no lens here, unlike CameraX, whose DEFAULT_BACK_CAMERA filters for the back lens.
 */
class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
