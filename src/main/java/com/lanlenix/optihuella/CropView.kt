package com.lanlenix.optihuella

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Foto encajada en la vista con un recuadro de recorte encima. Pintura CPU (Bitmap + Canvas).
 * El recuadro se arrastra tocando dentro y se redimensiona por sus esquinas y sus lados.
 */
class CropView(ctx: Context) : View(ctx) {

    private val d = resources.displayMetrics.density
    private var bmp: Bitmap? = null
    private var wide = false
    private val frame = RectF()                     // recuadro normalizado (0..1) sobre la foto
    private var grab = 0                            // lados agarrados (bits LEFT, TOP, RIGHT, BOTTOM)
    private var lastX = 0f; private var lastY = 0f

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f * d; color = Color.parseColor("#2EC4B6") }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(50, 46, 196, 182) }
    private val handle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2EC4B6") }
    private val handleIn = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val shown = RectF()                      // encuadre de la foto dentro de la vista

    /** true: recuadro apaisado (firma); false: recuadro vertical (yema del dedo). */
    fun setWide(wide: Boolean) {
        this.wide = wide
        reset()
        invalidate()
    }

    /** Gira la foto un cuarto de vuelta (horario) y vuelve a colocar el recuadro. */
    fun rotate() {
        val b = bmp ?: return
        setBitmap(Images.rotate(b, 90))
    }

    fun setBitmap(b: Bitmap) {
        bmp = b
        reset()
        layout()
        invalidate()
    }

    /** Píxeles de la foto (a resolución completa) dentro del recuadro, o null sin foto. */
    fun cropped(): Bitmap? {
        val b = bmp ?: return null
        // Normalised edges become pixel edges of the photo, at least 1×1 and inside it.
        val l = (frame.left * b.width).roundToInt().coerceIn(0, b.width - 1)
        val t = (frame.top * b.height).roundToInt().coerceIn(0, b.height - 1)
        val r = (frame.right * b.width).roundToInt().coerceIn(l + 1, b.width)
        val btm = (frame.bottom * b.height).roundToInt().coerceIn(t + 1, b.height)
        return Bitmap.createBitmap(b, l, t, r - l, btm - t)
    }

    /** Recuadro centrado de proporción fija (3:1 firma, 3:4 yema) que ocupa a lo sumo el 80 %. */
    private fun reset() {
        val b = bmp ?: return
        val aspect = if (wide) 3f else 0.75f       // ancho / alto en píxeles de la foto
        // For example a 3000×4000 photo in upright mode gets a 2400×3200 frame, in wide mode
        // 2400×800.
        val w = minOf(0.8f * b.width, 0.8f * b.height * aspect)
        val fw = w / b.width; val fh = w / aspect / b.height
        frame.set((1 - fw) / 2f, (1 - fh) / 2f, (1 + fw) / 2f, (1 + fh) / 2f)
    }

    private fun layout() {
        val b = bmp ?: return
        // Before the first measure the width is 0; onSizeChanged runs layout again once the size
        // is known.
        if (width == 0) return
        // Fitted and centred as in QuadView.
        fitPicture(shown, b, this, d)
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { layout() }

    private fun sx(v: Float) = shown.left + v * shown.width()
    private fun sy(v: Float) = shown.top + v * shown.height()

    override fun onDraw(canvas: Canvas) {
        val b = bmp ?: return
        canvas.drawBitmap(b, null, shown, Paint(Paint.FILTER_BITMAP_FLAG))
        val l = sx(frame.left); val t = sy(frame.top); val r = sx(frame.right); val btm = sy(frame.bottom)
        canvas.drawRect(l, t, r, btm, fill)
        canvas.drawRect(l, t, r, btm, line)
        for (x in floatArrayOf(l, r)) for (y in floatArrayOf(t, btm)) {
            canvas.drawCircle(x, y, 14f * d, handle)
            canvas.drawCircle(x, y, 6f * d, handleIn)
        }
    }

    /** Qué lados mueve un toque en (x, y): esquina, lado, todo el recuadro (dentro) o nada. */
    private fun grabAt(x: Float, y: Float): Int {
        val l = sx(frame.left); val t = sy(frame.top); val r = sx(frame.right); val btm = sy(frame.bottom)
        // The nearest corner within 48 dp wins, as the vertices of QuadView.
        val corner = listOf(LEFT or TOP, RIGHT or TOP, LEFT or BOTTOM, RIGHT or BOTTOM).minByOrNull {
            hypot(x - (if (it and LEFT != 0) l else r), y - (if (it and TOP != 0) t else btm))
        }!!
        val cx = if (corner and LEFT != 0) l else r; val cy = if (corner and TOP != 0) t else btm
        if (hypot(x - cx, y - cy) < 48f * d) return corner
        // Then an edge within 24 dp, along its length.
        val slop = 24f * d
        if (y in t..btm) {
            if (abs(x - l) < slop) return LEFT
            if (abs(x - r) < slop) return RIGHT
        }
        if (x in l..r) {
            if (abs(y - t) < slop) return TOP
            if (abs(y - btm) < slop) return BOTTOM
        }
        return if (x in l..r && y in t..btm) ALL else 0
    }

    /** Aplica el desplazamiento normalizado (dx, dy) a los lados agarrados, dentro de la foto. */
    private fun drag(dx: Float, dy: Float) {
        if (grab == ALL) {
            frame.offset(dx.coerceIn(-frame.left, 1f - frame.right), dy.coerceIn(-frame.top, 1f - frame.bottom))
            return
        }
        // The frame keeps at least 48 dp a side on screen (or its current size, if smaller).
        val minW = minOf(48f * d / shown.width(), frame.width())
        val minH = minOf(48f * d / shown.height(), frame.height())
        if (grab and LEFT != 0) frame.left = (frame.left + dx).coerceIn(0f, frame.right - minW)
        if (grab and RIGHT != 0) frame.right = (frame.right + dx).coerceIn(frame.left + minW, 1f)
        if (grab and TOP != 0) frame.top = (frame.top + dy).coerceIn(0f, frame.bottom - minH)
        if (grab and BOTTOM != 0) frame.bottom = (frame.bottom + dy).coerceIn(frame.top + minH, 1f)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // With no photo the view does not consume touches.
        bmp ?: return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                grab = grabAt(e.x, e.y)
                lastX = e.x; lastY = e.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (grab != 0) {
                    // Adds the finger's delta, as QuadView, so grabbing off-centre doesn't snap.
                    drag((e.x - lastX) / shown.width(), (e.y - lastY) / shown.height())
                    lastX = e.x; lastY = e.y
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> grab = 0
        }
        invalidate()
        // Returning true on ACTION_DOWN is what makes later MOVE and UP events arrive.
        return true
    }

    private companion object {
        const val LEFT = 1
        const val TOP = 2
        const val RIGHT = 4
        const val BOTTOM = 8
        const val ALL = LEFT or TOP or RIGHT or BOTTOM
    }
}
