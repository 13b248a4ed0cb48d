// Stand-in for CameraX's androidx.camera.core FocusMeteringAction, FocusMeteringResult,
// MeteringPoint and MeteringPointFactory (CameraX is not served by any registry): only what
// CaptureActivity passes from a tap on the preview to CameraControl.startFocusAndMetering; the
// stand-in camera has no lens, so the tap's point is not kept.
package androidx.camera.core

class MeteringPoint internal constructor()

abstract class MeteringPointFactory {
    abstract fun createPoint(x: Float, y: Float): MeteringPoint
}

class FocusMeteringAction private constructor() {
    /**
     * Drops the point, unlike CameraX, whose action carries it to focus and metering.
     */
    class Builder(point: MeteringPoint) {
        fun build() = FocusMeteringAction()
    }
}

class FocusMeteringResult internal constructor()
