/*
 * Records finger strokes as paths, each with its own color and width, and redraws them over white
 * with a guide line and hint text. Touch down starts a stroke. Each move extends it with quadratic
 * curves through midpoints, and up or cancel closes it. Undo removes the last stroke. Export
 * redraws every stroke into a transparent bitmap cropped to their bounds at double scale.
 */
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
import kotlin.math.ceil
import kotlin.math.floor

/** Lienzo de firma: trazos suavizados que se pueden deshacer, borrar y exportar como bitmap recortado. */
class SignatureView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private class Stroke(val path: Path, val color: Int, val width: Float)

    /**
     * Strokes in drawing order. The stroke being drawn is also held in cur until the finger lifts.
     */
    private val strokes = mutableListOf<Stroke>()
    private var cur: Stroke? = null
    /**
     * Last touch point, used as the control point of the next curve segment.
     */
    private var lx = 0f; private var ly = 0f

    /** true = trazo azul; false = trazo negro. */
    var blue = false
    /**
     * 3.2 dp converted to pixels. It is fixed into each stroke and also sets the export padding.
     */
    private val strokeW = resources.displayMetrics.density * 3.2f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#B0B8C0"); strokeWidth = 2f }
    private val hint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#9AA3AD"); textSize = 15 * resources.displayMetrics.density }
    private val bounds = RectF()

    val isEmpty get() = strokes.isEmpty()

    fun undo() { if (strokes.isNotEmpty()) strokes.removeAt(strokes.size - 1); invalidate() }
    fun clear() { strokes.clear(); invalidate() }

    override fun onDraw(c: Canvas) {
        c.drawColor(Color.WHITE)
        // Linea guia (donde va la firma).
        val gy = height * 0.75f
        c.drawLine(width * 0.08f, gy, width * 0.92f, gy, line)
        if (strokes.isEmpty()) c.drawText("Firma aquí", width * 0.08f, gy - 16, hint)
        strokes.forEach { draw(c, it) }
    }

    private fun draw(c: Canvas, s: Stroke) { paint.color = s.color; paint.strokeWidth = s.width; c.drawPath(s.path, paint) }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val p = Path().apply { moveTo(e.x, e.y); lineTo(e.x + .1f, e.y) } // punto si solo toca
                cur = Stroke(p, if (blue) Color.parseColor("#1A3A8F") else Color.BLACK, strokeW)
                // The stroke joins the list at touch down, so it is drawn live while the finger
                // moves.
                strokes.add(cur!!); lx = e.x; ly = e.y
            }
            // A move with no stroke started is consumed but ignored.
            MotionEvent.ACTION_MOVE -> { val s = cur ?: return true
                // Suaviza entre puntos historicos (curvas reales, sin facetas).
                for (i in 0 until e.historySize) segment(s, e.getHistoricalX(i), e.getHistoricalY(i))
                segment(s, e.x, e.y)
            }
            // The final lineTo joins the last midpoint to the exact lift point.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { cur?.path?.lineTo(e.x, e.y); cur = null }
        }
        invalidate(); return true
    }

    private fun segment(s: Stroke, x: Float, y: Float) {
        // The previous point becomes the control point and the midpoint becomes the end, so
        // consecutive curves meet smoothly. For example, with last (0,0) and new (10,4), this
        // curves to (5,2).
        s.path.quadTo(lx, ly, (lx + x) / 2f, (ly + y) / 2f)
        lx = x; ly = y
    }

    /** Bitmap recortado al trazo, con fondo transparente. */
    fun export(): Bitmap? {
        if (strokes.isEmpty()) return null
        val r = RectF()
        // Exact bounds follow the curves themselves, and union grows the box stroke by stroke.
        strokes.forEachIndexed { i, s -> s.path.computeBounds(bounds, true)
            if (i == 0) r.set(bounds) else r.union(bounds) }
        // Path bounds ignore line width, so padding of two stroke widths keeps round caps inside
        // the crop.
        val pad = strokeW * 2
        r.inset(-pad, -pad)
        val scale = 2f // doble resolucion
        val bmp = Bitmap.createBitmap(ceil(r.width() * scale).toInt().coerceAtLeast(1),
            ceil(r.height() * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // The scale is applied before the translate, so the shift is in unscaled units. For
        // example, left 10.4 and right 50 give ceil(39.6 × 2) = 80 px of width, and content starts
        // 0.8 px in.
        val c = Canvas(bmp); c.scale(scale, scale); c.translate(-floor(r.left), -floor(r.top))
        strokes.forEach { draw(c, it) }
        return bmp
    }
}
