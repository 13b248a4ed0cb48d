// Stand-in for CameraX's androidx.camera.view.PreviewView (CameraX is not served by any registry):
// shows the camera's upright frames filling the view (FILL_CENTER), and hands out the MeteringPoint
// of a tap.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.MeteringPoint
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : FrameLayout(ctx, attrs) {

    private val image = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init { addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

    val surfaceProvider = Preview.SurfaceProvider { frame: Bitmap -> post { image.setImageBitmap(frame) } }

    val meteringPointFactory: MeteringPointFactory = object : MeteringPointFactory() {
        // The tap's coordinates are dropped, unlike CameraX, whose point maps them onto the camera
        // frame.
        override fun createPoint(x: Float, y: Float) = MeteringPoint()
    }
}
