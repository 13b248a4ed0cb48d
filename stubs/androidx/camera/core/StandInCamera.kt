// Not part of CameraX: the stand-in's camera device behind ProcessCameraProvider. It "sees" a
// picture a test hands over with StandInCamera.show: while its lifecycle owner is started it makes
// ~30 frames a second from it, in sensor orientation (mounted at 90°, the app is portrait) as real
// Y planes for ImageAnalysis, and upright frames for Preview; photos are real JPEGs of the same
// view. Torch and zoom keep their state. No picture: black.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

class StandInCamera internal constructor(
    private val owner: LifecycleOwner,
    useCases: List<UseCase>,
) : Camera, CameraControl, CameraInfo {

    private val useCases = useCases.toList()
    private val preview = useCases.filterIsInstance<Preview>().firstOrNull()
    private val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()
    /** Sensor frame size (landscape), from the analysis stream. */
    private val frameW = analysis?.size?.width ?: 1280
    private val frameH = analysis?.size?.height ?: 960

    private val torch = MutableLiveData(TorchState.OFF)
    private val zoom = MutableLiveData<ZoomState>(Zoom(MIN_ZOOM))
    @Volatile private var zoomRatio = MIN_ZOOM

    private val device = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "camara-standin").apply { isDaemon = true }
    }
    private var ticking: ScheduledFuture<*>? = null
    private var seenScene: Bitmap? = null
    private var seenZoom = 0f
    private var luma: ByteArray? = null

    private val watcher = LifecycleEventObserver { _, e ->
        when (e) {
            Lifecycle.Event.ON_START -> start()
            Lifecycle.Event.ON_STOP -> stop()
            Lifecycle.Event.ON_DESTROY -> close()
            else -> Unit
        }
    }

    init {
        useCases.forEach { it.camera = this }
        owner.lifecycle.addObserver(watcher)
    }

    override val cameraControl: CameraControl get() = this
    override val cameraInfo: CameraInfo get() = this
    override val torchState: LiveData<Int> get() = torch
    override val zoomState: LiveData<ZoomState> get() = zoom

    /**
     * Always succeeds and only records the state, unlike CameraX, which fails the future when the
     * camera has no flash unit.
     */
    override fun enableTorch(torch: Boolean): ListenableFuture<Void> {
        this.torch.postValue(if (torch) TorchState.ON else TorchState.OFF)
        return done(null)
    }

    override fun setZoomRatio(ratio: Float): ListenableFuture<Void> {
        if (ratio < MIN_ZOOM || ratio > MAX_ZOOM) {
            return ResolvableFuture.create<Void>().apply {
                setException(IllegalArgumentException("Zoom fuera de rango: $ratio"))
            }
        }
        zoomRatio = ratio
        zoom.postValue(Zoom(ratio))
        return done(null)
    }

    /**
     * Completes at once and focuses nothing, unlike CameraX, which first runs autofocus and
     * metering on the action's points.
     */
    override fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> =
        done(FocusMeteringResult())

    private fun <T> done(v: T?): ListenableFuture<T> = ResolvableFuture.create<T>().apply { set(v) }

    private fun start() {
        if (ticking == null) ticking = device.scheduleWithFixedDelay(::tick, 0, 33, TimeUnit.MILLISECONDS)
    }

    private fun stop() {
        ticking?.cancel(false)
        ticking = null
    }

    /** Unbinds: no more frames or photos; the use cases can be bound again. */
    internal fun close() {
        stop()
        device.shutdown()
        useCases.forEach { if (it.camera === this) it.camera = null }
        owner.lifecycle.removeObserver(watcher)
    }

    private fun tick() {
        val scene = picture
        val z = zoomRatio
        var y = luma
        if (y == null || scene !== seenScene || z != seenZoom) {
            seenScene = scene; seenZoom = z
            // Upright view: portrait, frameH wide and frameW tall.
            val up = upright(scene, z, frameH, frameW)
            preview?.show(up)
            y = sensorLuma(up)
            luma = y
        }
        analysis?.offer(y, frameW, ROTATION, System.nanoTime())
    }

    /**
     * Y plane in sensor orientation: turning it [ROTATION] degrees clockwise gives [up].
     * Upright (ux, uy) sits at sensor (uy, frameH - 1 - ux).
     */
    private fun sensorLuma(up: Bitmap): ByteArray {
        val uw = up.width; val uh = up.height
        val px = IntArray(uw * uh)
        up.getPixels(px, 0, uw, 0, 0, uw, uh)
        val y = ByteArray(frameW * frameH)
        for (uy in 0 until uh) for (ux in 0 until uw) {
            val c = px[uy * uw + ux]
            val l = (0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)).roundToInt()
            y[(frameH - 1 - ux) * frameW + uy] = l.toByte()
        }
        return y
    }

    /** Photo on the device thread: a JPEG of the current view at the picture's own resolution. */
    internal fun takePhoto(file: File, done: (Throwable?) -> Unit) {
        try {
            device.execute {
                val result = try {
                    val scene = picture
                    val bmp = if (scene == null) upright(null, 1f, 1200, 1600) else {
                        val r = crop(scene, zoomRatio, frameH.toFloat() / frameW)
                        Bitmap.createBitmap(scene, r.left, r.top, r.width(), r.height())
                    }
                    FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                    null
                } catch (t: Throwable) { t }
                done(result)
            }
        } catch (e: RejectedExecutionException) {
            done(e)
        }
    }

    private class Zoom(override val zoomRatio: Float) : ZoomState {
        override val minZoomRatio = MIN_ZOOM
        override val maxZoomRatio = MAX_ZOOM
    }

    companion object {
        const val MIN_ZOOM = 1f
        const val MAX_ZOOM = 4f
        /**
         * Fixed for every frame, unlike CameraX, whose rotationDegrees follows the sensor mount
         * and the target rotation.
         */
        const val ROTATION = 90

        @Volatile private var picture: Bitmap? = null

        /** What the camera sees from now on (null: darkness). */
        @JvmStatic fun show(scene: Bitmap?) { picture = scene }

        /** Centre crop of [scene] with the frame's [aspect] (width / height), narrowed by [zoom]. */
        private fun crop(scene: Bitmap, zoom: Float, aspect: Float): Rect {
            var cw = scene.width.toFloat()
            var ch = cw / aspect
            if (ch > scene.height) { ch = scene.height.toFloat(); cw = ch * aspect }
            cw /= zoom; ch /= zoom
            val l = (scene.width - cw) / 2; val t = (scene.height - ch) / 2
            return Rect(l.roundToInt(), t.roundToInt(), (l + cw).roundToInt(), (t + ch).roundToInt())
        }

        private fun upright(scene: Bitmap?, zoom: Float, w: Int, h: Int): Bitmap {
            val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(out)
            c.drawColor(Color.BLACK)
            if (scene != null) {
                c.drawBitmap(scene, crop(scene, zoom, w.toFloat() / h), Rect(0, 0, w, h),
                    Paint(Paint.FILTER_BITMAP_FLAG))
            }
            return out
        }
    }
}
