// Stand-in for CameraX's androidx.camera.core ImageProxy and ImageInfo (CameraX is not served by any
// registry): one analysis frame, its Y plane, rotation and sensor timestamp; close() hands the
// frame back so the next one can be delivered.
package androidx.camera.core

import java.nio.ByteBuffer

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo
    override fun close()

    /**
     * No pixelStride here, unlike CameraX's PlaneProxy.
     */
    interface PlaneProxy {
        val rowStride: Int
        val buffer: ByteBuffer
    }
}

interface ImageInfo {
    /** Clockwise rotation that turns the frame upright. */
    val rotationDegrees: Int
    /** Capture time in nanoseconds (System.nanoTime base). */
    val timestamp: Long
}
