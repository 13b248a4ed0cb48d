package com.lanlenix.optihuella

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Overlay de apuntado: oscurece fuera de la guía, dibuja el óvalo (con color
 * según [state]), flecha guía, anillo de progreso y foco táctil.
 */
class GuideOverlay @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : View(ctx, attrs) {

    /** Estado de la guía: 0, 1 o 2; elige el color del óvalo. */
    var state: Int = 0
        set(v) { if (field != v) { field = v; invalidate() } }

    /** 0..1 progreso del anillo. */
    var progress: Float = 0f
        set(v) { val c = v.coerceIn(0f, 1f); if (field != c) { field = c; invalidate() } }

    private val dim = Paint().apply { color = Color.argb(150, 0, 0, 0) }
    private val clear = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 5f; color = Color.parseColor("#2EC4B6")
    }
    private val focus = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 3f; color = Color.WHITE
    }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 12f; strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#3DD68C")
    }
    private var focusX = -1f; private var focusY = -1f

    init { setLayerType(LAYER_TYPE_HARDWARE, null) } // capa propia para que CLEAR recorte el oscurecido

    /**
     * The oval is 58% of the view width and 1.38 times as tall, centred at 45% of the height. For
     * example, a width of 1000 gives 580x804.
     */
    fun guideRect(): RectF {
        val w = width * OvalRegion.GUIDE_WIDTH
        val h = w * OvalRegion.GUIDE_ASPECT
        val cx = width * OvalRegion.GUIDE_CX
        val cy = height * OvalRegion.GUIDE_CY
        return RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2)
    }

    /** Marca el punto de foco táctil y lo oculta tras un momento. */
    fun flashFocus(x: Float, y: Float) {
        focusX = x; focusY = y; invalidate()
        // A focus set again within 900 ms is still hidden when the earlier callback fires.
        postDelayed({ focusX = -1f; invalidate() }, 900)
    }

    override fun onDraw(c: Canvas) {
        val r = guideRect()
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dim)
        // Clearing the oval after dimming leaves a clear window inside the guide.
        c.drawOval(r, clear)

        // Only the colour changes, so state values other than 1 and 2 fall back to the default
        // teal.
        stroke.color = when (state) {
            1 -> Color.parseColor("#F5B94A")
            2 -> Color.parseColor("#3DD68C")
            else -> Color.parseColor("#2EC4B6")
        }
        c.drawOval(r, stroke)

        if (progress > 0f) {
            val pad = 14f
            // The ring sits 14 px outside the oval. It starts at -90°, which is the top, and
            // sweeps clockwise in proportion to progress.
            c.drawArc(RectF(r.left - pad, r.top - pad, r.right + pad, r.bottom + pad),
                -90f, 360f * progress, false, ring)
        }
        if (focusX >= 0f) c.drawCircle(focusX, focusY, 50f, focus)

        // Flecha sobre el borde superior de la guía
        val arrow = Path()
        val ax = r.centerX(); val ay = r.top
        arrow.moveTo(ax - 22, ay - 18); arrow.lineTo(ax, ay - 38); arrow.lineTo(ax + 22, ay - 18)
        c.drawPath(arrow, stroke)
    }
}
