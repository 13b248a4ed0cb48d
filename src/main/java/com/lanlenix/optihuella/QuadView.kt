package com.lanlenix.optihuella

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

/**
 * Visor de una imagen con un cuadrilátero editable encima. Pintura CPU (Bitmap + Canvas).
 * Tocar cerca de un vértice permite arrastrarlo; mientras se arrastra se muestra una lupa.
 */
class QuadView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private val d = resources.displayMetrics.density
    private var bmp: Bitmap? = null
    private var quad = FloatArray(8)                // x,y normalizados (0..1) de los 4 vértices
    private var drag = -1
    private var lastX = 0f; private var lastY = 0f

    /** Notifica el cuadrilátero editado (x,y normalizados) cuando se suelta un vértice. */
    var onQuadChanged: ((FloatArray) -> Unit)? = null

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f * d; color = Color.parseColor("#2EC4B6") }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(50, 46, 196, 182) }
    private val handle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2EC4B6") }
    private val handleIn = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val loupeBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f * d; color = Color.WHITE }
    private val shown = RectF()                      // encuadre de la imagen dentro de la vista

    /** Muestra [b] con el cuadrilátero [q] (copia de 8 valores x,y normalizados). */
    fun set(b: Bitmap, q: FloatArray) {
        bmp = b
        quad = q.copyOf()
        layout()
        invalidate()
    }

    fun clear() {
        bmp = null
        invalidate()
    }

    private fun layout() {
        val b = bmp ?: return
        // Before the first measure the width is 0; onSizeChanged runs layout again once the size
        // is known.
        if (width == 0) return
        fitPicture(shown, b, this, d)
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { layout() }

    private fun sx(i: Int) = shown.left + quad[i * 2] * shown.width()
    private fun sy(i: Int) = shown.top + quad[i * 2 + 1] * shown.height()

    override fun onDraw(canvas: Canvas) {
        val b = bmp ?: return
        canvas.drawBitmap(b, null, shown, Paint(Paint.FILTER_BITMAP_FLAG))
        val path = Path().apply {
            moveTo(sx(0), sy(0)); for (i in 1..3) lineTo(sx(i), sy(i)); close()
        }
        canvas.drawPath(path, fill)
        canvas.drawPath(path, line)
        for (i in 0..3) {
            canvas.drawCircle(sx(i), sy(i), 14f * d, handle)
            canvas.drawCircle(sx(i), sy(i), 6f * d, handleIn)
        }
        if (drag >= 0) drawLoupe(canvas, b)
    }

    private fun drawLoupe(canvas: Canvas, b: Bitmap) {
        val r = 56f * d; val magn = 2.5f
        val cx = sx(drag); val cy = sy(drag)
        // La lupa se coloca en la esquina superior opuesta al vértice arrastrado
        val lx = if (cx < width / 2f) width - r - 12f * d else r + 12f * d
        val ly = r + 12f * d
        canvas.save()
        canvas.clipPath(Path().apply { addCircle(lx, ly, r, Path.Direction.CW) })
        canvas.drawColor(Color.BLACK)
        // Translating before scaling maps the dragged vertex exactly to the loupe centre: cx*magn
        // + (lx - cx*magn) = lx.
        canvas.translate(lx - cx * magn, ly - cy * magn)
        canvas.scale(magn, magn)
        canvas.drawBitmap(b, null, shown, Paint(Paint.FILTER_BITMAP_FLAG))
        canvas.restore()
        canvas.drawCircle(lx, ly, r, loupeBorder)
        val len = 10f * d
        canvas.drawLine(lx - len, ly, lx + len, ly, line)
        canvas.drawLine(lx, ly - len, lx, ly + len, line)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // With no image the view does not consume touches.
        bmp ?: return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Picks the vertex nearest the touch. The range 0..3 is never empty, so the -1
                // fallback cannot happen here.
                drag = (0..3).minByOrNull { hypot((sx(it) - e.x).toDouble(), (sy(it) - e.y).toDouble()).toFloat() } ?: -1
                val dist = hypot((sx(drag) - e.x).toDouble(), (sy(drag) - e.y).toDouble()).toFloat()
                // Touches 48 dp or more from every vertex start no drag, so only MOVE events near
                // a handle edit the quad.
                if (dist >= 48f * d) drag = -1
                lastX = e.x; lastY = e.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (drag >= 0) {
                    // Adds the finger's delta instead of jumping to the touch point, so grabbing a
                    // handle off-centre doesn't snap it. For example, 40 px across an 800 px wide
                    // image adds 0.05. Clamping keeps the vertex on the image.
                    quad[drag * 2] = (quad[drag * 2] + (e.x - lastX) / shown.width()).coerceIn(0f, 1f)
                    quad[drag * 2 + 1] = (quad[drag * 2 + 1] + (e.y - lastY) / shown.height()).coerceIn(0f, 1f)
                    lastX = e.x; lastY = e.y
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Hands out a copy, so the listener cannot change the array that is drawn and
                // edited.
                if (drag >= 0) onQuadChanged?.invoke(quad.copyOf())
                drag = -1
            }
        }
        invalidate()
        // Returning true on ACTION_DOWN is what makes later MOVE and UP events arrive.
        return true
    }
}

/**
 * Fits the image inside the view minus 24 dp padding on each side and keeps its aspect
 * ratio. The image is then centred in [shown].
 */
internal fun fitPicture(shown: RectF, b: Bitmap, v: View, d: Float) {
    val pad = 24f * d
    val scale = minOf((v.width - 2 * pad) / b.width, (v.height - 2 * pad) / b.height)
    val w = b.width * scale; val h = b.height * scale
    shown.set((v.width - w) / 2f, (v.height - h) / 2f, (v.width + w) / 2f, (v.height + h) / 2f)
}
