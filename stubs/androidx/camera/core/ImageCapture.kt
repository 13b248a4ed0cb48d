// Stand-in for CameraX's androidx.camera.core ImageCapture and ImageCaptureException (CameraX is not
// served by any registry): takePicture asks the bound StandInCamera for a JPEG of what it sees and
// writes it to the given file, then calls back on the given executor.
package androidx.camera.core

import java.io.File
import java.util.concurrent.Executor

class ImageCapture private constructor() : UseCase() {

    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults internal constructor()

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val cam = camera
        if (cam == null) {
            executor.execute {
                callback.onError(ImageCaptureException("Not bound to a valid Camera", null))
            }
            return
        }
        cam.takePhoto(options.file) { error ->
            executor.execute {
                if (error == null) callback.onImageSaved(OutputFileResults())
                else callback.onError(ImageCaptureException(error.message ?: "I/O", error))
            }
        }
    }

    class Builder {
        fun build() = ImageCapture()
    }
}

/**
 * No error code here, unlike CameraX's exception, which also carries an imageCaptureError.
 */
class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)
