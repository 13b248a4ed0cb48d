// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (CameraX is not served by
// any registry): one process-wide provider; bindToLifecycle opens the stand-in device
// (StandInCamera) for the given use cases, tied to the owner's lifecycle; unbindAll closes it.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.StandInCamera
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {

    private var bound: StandInCamera? = null

    /**
     * The selector is ignored, unlike CameraX, which opens the camera it selects.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        // Drops earlier bindings, unlike CameraX, which keeps them and adds these use cases.
        unbindAll()
        return StandInCamera(owner, useCases.toList()).also { bound = it }
    }

    fun unbindAll() {
        bound?.close()
        bound = null
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
