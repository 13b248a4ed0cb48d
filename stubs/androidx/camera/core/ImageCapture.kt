// Stand-in for CameraX's androidx.camera.core ImageCapture and ImageCaptureException (CameraX is not
// served by any registry): takePicture asks the bound StandInCamera for a JPEG of what it sees and
// writes it to the given file, then calls back on the given executor.
package androidx.camera.core

import android.net.Uri
import java.io.File
import java.util.concurrent.Executor

class ImageCapture private constructor() : UseCase() {

    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults internal constructor(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val cam = camera
        if (cam == null) {
            executor.execute {
                callback.onError(ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null))
            }
            return
        }
        cam.takePhoto(options.file) { error ->
            executor.execute {
                if (error == null) callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file)))
                else callback.onError(ImageCaptureException(ERROR_FILE_IO, error.message ?: "I/O", error))
            }
        }
    }

    companion object {
        const val ERROR_FILE_IO = 1
        const val ERROR_INVALID_CAMERA = 4
    }

    class Builder {
        fun build() = ImageCapture()
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) :
    Exception(message, cause)
