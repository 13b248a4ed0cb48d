// Stand-in for CameraX's androidx.camera.core Camera, CameraControl, CameraInfo, ZoomState,
// TorchState and UseCase (CameraX is not served by any registry): only the members CaptureActivity
// calls. StandInCamera implements them.
package androidx.camera.core

import androidx.lifecycle.LiveData
import com.google.common.util.concurrent.ListenableFuture

interface Camera {
    val cameraControl: CameraControl
    val cameraInfo: CameraInfo
}

interface CameraControl {
    fun enableTorch(torch: Boolean): ListenableFuture<Void>
    fun setZoomRatio(ratio: Float): ListenableFuture<Void>
    fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult>
}

/**
 * Declares only torch and zoom state, whereas CameraX's CameraInfo also reports, for example,
 * hasFlashUnit and the sensor rotation.
 */
interface CameraInfo {
    val torchState: LiveData<Int>
    val zoomState: LiveData<ZoomState>
}

interface ZoomState {
    val zoomRatio: Float
    val minZoomRatio: Float
    val maxZoomRatio: Float
}

object TorchState {
    const val OFF = 0
    const val ON = 1
}

/** Base of Preview, ImageAnalysis and ImageCapture; [camera] is the device it is bound to. */
abstract class UseCase {
    @Volatile internal var camera: StandInCamera? = null
}
