// Stand-in for CameraX's androidx.camera.core FocusMeteringAction, FocusMeteringResult,
// MeteringPoint and MeteringPointFactory (CameraX is not served by any registry): a tap point,
// normalised to 0..1 of the preview, handed to CameraControl.startFocusAndMetering.
package androidx.camera.core

class MeteringPoint internal constructor(val x: Float, val y: Float)

abstract class MeteringPointFactory {
    abstract fun createPoint(x: Float, y: Float): MeteringPoint
}

class FocusMeteringAction private constructor(internal val point: MeteringPoint) {
    class Builder(private val point: MeteringPoint) {
        fun build() = FocusMeteringAction(point)
    }
}

class FocusMeteringResult internal constructor()
