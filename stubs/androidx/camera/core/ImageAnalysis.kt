// Stand-in for CameraX's androidx.camera.core.ImageAnalysis (CameraX is not served by any
// registry): frames of the bound size from StandInCamera go to the analyzer on its executor, one at
// a time; frames that come while the analyzer still holds one are dropped, so it always gets the
// latest (STRATEGY_KEEP_ONLY_LATEST, the only strategy here).
package androidx.camera.core

import android.util.Size
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

class ImageAnalysis private constructor(internal val size: Size) : UseCase() {

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile private var analyzer: Analyzer? = null
    @Volatile private var executor: Executor? = null
    private val held = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Called by the camera for each frame: [y] is the Y plane, [rowStride] bytes a row. */
    internal fun offer(y: ByteArray, rowStride: Int, rotation: Int, timestampNs: Long) {
        val a = analyzer ?: return
        val ex = executor ?: return
        if (!held.compareAndSet(false, true)) return
        val frame = Frame(size.width, size.height, y, rowStride, rotation, timestampNs) { held.set(false) }
        try {
            ex.execute { a.analyze(frame) }
        } catch (_: RejectedExecutionException) {
            held.set(false)
        }
    }

    private class Frame(
        override val width: Int, override val height: Int, y: ByteArray, stride: Int,
        rotation: Int, time: Long, private val onClose: () -> Unit,
    ) : ImageProxy {
        /**
         * Only the Y plane here, unlike CameraX's default YUV_420_888 frames, which have three
         * planes.
         */
        override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
            override val rowStride = stride
            override val buffer: ByteBuffer = ByteBuffer.wrap(y).asReadOnlyBuffer()
        })
        override val imageInfo = object : ImageInfo {
            override val rotationDegrees = rotation
            override val timestamp = time
        }
        private val closed = AtomicBoolean(false)
        override fun close() { if (closed.compareAndSet(false, true)) onClose() }
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }

    class Builder {
        private var selector: ResolutionSelector? = null
        fun setResolutionSelector(s: ResolutionSelector) = apply { selector = s }
        fun setBackpressureStrategy(strategy: Int) = apply {
            // Any other strategy throws here, unlike CameraX, which also accepts
            // STRATEGY_BLOCK_PRODUCER.
            require(strategy == STRATEGY_KEEP_ONLY_LATEST) { "Estrategia no soportada: $strategy" }
        }
        fun build() = ImageAnalysis(selector?.resolutionStrategy?.boundSize ?: Size(640, 480))
    }
}
