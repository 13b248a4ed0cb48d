/*
 * Draws a page bitmap fitted into the view and draws stamps on it, positioned by fractions of the
 * page, so stamps follow every zoom and pan. The view keeps the fitted rectangle at zoom 1 in
 * base, plus zoom and the tx/ty offsets; clampPan derives pageRect from them, and rectOf maps each
 * stamp through pageRect. Pinching resizes the selected stamp or, with no selection, zooms the
 * page about the fingers. Scrolling drags the selected stamp or pans a zoomed page. A press
 * snapshots the stamp's cx, cy and nw, and on release onChanged receives those earlier values only
 * if one of them moved by more than 1e-4.
 */
package com.lanlenix.optihuella

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.abs

/** Vista del lienzo: página + sellos con zoom/pan continuos y manipulación por gestos. */
class PageStampView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null,
) : View(ctx, attrs) {

    /** Sello seleccionado actualmente, o null. */
    fun selectedStamp(): Stamp? = selected

    private var page: Bitmap? = null
    private val stamps = mutableListOf<Stamp>()
    private var selected: Stamp? = null

    /** Página a zoom 1 (coordenadas de vista); [pageRect] la lleva con zoom y desplazamiento aplicados. */
    private val base = RectF()
    private val pageRect = RectF()
    /**
     * Kept between 1 and 5 by zoomAt; show and onSizeChanged reset it to 1.
     */
    private var zoom = 1f
    /**
     * Offsets chosen so that pageRect.left equals base.left * zoom + tx, and likewise for top with
     * ty.
     */
    private var tx = 0f
    private var ty = 0f

    var onChanged: ((Stamp, Float, Float, Float) -> Unit)? = null   // (stamp, cxAntes, cyAntes, nwAntes)
    /**
     * Fired only when the selection actually changes, because select returns early for the same
     * stamp.
     */
    var onSelect: ((Stamp?) -> Unit)? = null

    /**
     * Scratch rectangle shared by onDraw and onDown; rectOf writes into it, so its contents are
     * overwritten on every call.
     */
    private val tmp = RectF()
    private val shadow = Paint().apply { color = Color.argb(90, 0, 0, 0) }
    private val filter = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val sel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 3f; color = Color.parseColor("#2EC4B6")
        pathEffect = DashPathEffect(floatArrayOf(14f, 8f), 0f)
    }
    private val badge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 13 * resources.displayMetrics.density
        textAlign = Paint.Align.RIGHT
    }
    private val badgeBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(160, 0, 0, 0) }

    // ── API ─────────────────────────────────────────────────────────────────
    fun show(bmp: Bitmap, onPage: List<Stamp>) {
        page = bmp; stamps.clear(); stamps.addAll(onPage)
        zoom = 1f; select(null); layoutPage(); invalidate()
    }
    fun setStamps(onPage: List<Stamp>) {
        stamps.clear(); stamps.addAll(onPage)
        // Keeps the current selection only if an equal stamp is still in the new list; otherwise
        // it clears it and notifies onSelect.
        if (selected !in stamps) select(null)
        invalidate()
    }
    fun add(s: Stamp) { stamps.add(s); select(s); invalidate() }
    fun selectStamp(s: Stamp?) { select(s); invalidate() }

    private fun select(s: Stamp?) {
        if (selected == s) return
        selected = s
        onSelect?.invoke(s)
    }

    private fun layoutPage() {
        val bmp = page ?: return
        // Before the first layout the width is 0; onSizeChanged calls this again once the size is
        // known.
        if (width == 0) return
        // Margen de 12 px a cada lado.
        val s = minOf(
            (width - 2 * 12f) / bmp.width,
            (height - 2 * 12f) / bmp.height
        )
        // For example, a 1080×1920 view and a 2480×3508 page give s = min(1056/2480, 1896/3508) ≈
        // 0.426, so the page is about 1056×1494.
        val w = bmp.width * s; val h = bmp.height * s
        // Encaja la página centrada en el lienzo.
        base.set((width - w) / 2f, (height - h) / 2f, (width + w) / 2f, (height + h) / 2f)
        // Resetting the pan lets clampPan centre the page again on each axis that fits.
        tx = 0f; ty = 0f
        clampPan()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { zoom = 1f; layoutPage() }

    /** Mantiene la página dentro de la vista. */
    private fun clampPan() {
        val pw = base.width() * zoom
        val ph = base.height() * zoom
        val dx = base.left * zoom + tx
        val dy = base.top * zoom + ty
        // Solo se clampa el eje que EXCEDE la vista; el que entra se centra.
        val l = if (pw <= width) (width - pw) / 2f else dx.coerceIn(width - pw - 12f, 12f)
        val t = if (ph <= height) (height - ph) / 2f else dy.coerceIn(height - ph - 12f, 12f)
        tx = l - base.left * zoom; ty = t - base.top * zoom
        pageRect.set(l, t, l + pw, t + ph)
    }

    private fun zoomAt(factor: Float, fx: Float, fy: Float) {
        // r is the ratio actually applied after clamping, so the focus point stays under the
        // fingers even at the zoom limits.
        val newZoom = (zoom * factor).coerceIn(1f, 5f)
        val r = newZoom / zoom
        // For example, fx = 500, left = 12 and r = 2 give newLeft = 500 − 488·2 = −476.
        val newLeft = fx - (fx - pageRect.left) * r
        val newTop = fy - (fy - pageRect.top) * r
        zoom = newZoom
        tx = newLeft - base.left * zoom
        ty = newTop - base.top * zoom
        clampPan(); invalidate()
    }

    private fun rectOf(s: Stamp, out: RectF): RectF {
        val w = s.nw * pageRect.width()
        // Height comes from the width through aspect(), so the stamp keeps its proportions on
        // pages of any shape.
        val h = w * s.aspect()
        val cx = pageRect.left + s.cx * pageRect.width()
        val cy = pageRect.top + s.cy * pageRect.height()
        out.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2)
        return out
    }

    override fun onDraw(c: Canvas) {
        val bmp = page ?: return
        tmp.set(pageRect); tmp.offset(4f, 6f)
        c.drawRect(tmp, shadow)
        c.drawBitmap(bmp, null, pageRect, filter)
        for (s in stamps) {
            rectOf(s, tmp)
            c.drawBitmap(s.bmp, null, tmp, filter)
            // Stamps are drawn in list order, so later ones sit on top, which matches onDown's use
            // of lastOrNull.
            if (s == selected) c.drawRect(tmp, sel)
        }
        if (zoom > 1.05f) {
            val txt = "%.1f×".format(zoom)
            val bg = RectF(width - 70 * resources.displayMetrics.density, 8 * resources.displayMetrics.density,
                width - 8 * resources.displayMetrics.density, 32 * resources.displayMetrics.density)
            c.drawRoundRect(bg, 10 * resources.displayMetrics.density, 10 * resources.displayMetrics.density, badgeBg)
            c.drawText(txt, bg.right - 10 * resources.displayMetrics.density,
                bg.bottom - 7 * resources.displayMetrics.density, badge)
        }
    }

    // ── Gestos ──────────────────────────────────────────────────────────────
    private var dragging = false
    private var before: FloatArray? = null            // cx, cy, nw antes del gesto

    private val scaler = ScaleGestureDetector(ctx,
        object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
                // onDown has normally taken the snapshot already; it is kept so onChanged reports
                // the values from before the whole gesture.
                selected?.let { if (before == null) snapshot(it) }
                return true
            }
            override fun onScale(d: ScaleGestureDetector): Boolean {
                val s = selected
                // While a stamp is selected, a pinch changes only its width fraction (0.03 to 1)
                // and never the page zoom.
                if (s != null) s.nw = (s.nw * d.scaleFactor).coerceIn(0.03f, 1f)
                else zoomAt(d.scaleFactor, d.focusX, d.focusY)
                invalidate(); return true
            }
        })

    private val gestures = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            var hit = stamps.lastOrNull { rectOf(it, tmp).contains(e.x, e.y) }
            val cur = selected
            if (hit == null && cur != null) {
                // Zona de toque ampliada alrededor del sello ya seleccionado.
                val r = rectOf(cur, tmp); r.inset(-30f, -30f)
                if (r.contains(e.x, e.y)) hit = cur
            }
            select(hit)
            // Only a press that hits a stamp starts a drag; otherwise scrolling pans the page.
            dragging = hit != null
            if (hit != null) snapshot(hit)
            invalidate()
            return true
        }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // Prevents a pinch from also moving the stamp or panning the page.
            if (scaler.isInProgress) return true
            val s = selected
            if (dragging && s != null) {
                // The scroll distance is given as previous minus current, so it is subtracted,
                // then divided by the page width to turn pixels into a fraction.
                s.cx = (s.cx - dx / pageRect.width()).coerceIn(0f, 1f)
                s.cy = (s.cy - dy / pageRect.height()).coerceIn(0f, 1f)
            } else if (zoom > 1f) {
                tx -= dx; ty -= dy; clampPan()
            }
            invalidate(); return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (selected != null) return false
            // Above 1.2 the factor 1/zoom brings the zoom back to 1; otherwise it zooms 2.5× about
            // the tap.
            if (zoom > 1.2f) zoomAt(1f / zoom, e.x, e.y) else zoomAt(2.5f, e.x, e.y)
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            return true
        }
    })

    private fun snapshot(s: Stamp) { before = floatArrayOf(s.cx, s.cy, s.nw) }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Both detectors get every event, and the view always consumes the touch.
        scaler.onTouchEvent(e)
        gestures.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val s = selected; val b = before
                if (s != null && b != null && (abs(b[0] - s.cx) > 1e-4f || abs(b[1] - s.cy) > 1e-4f
                            || abs(b[2] - s.nw) > 1e-4f)) onChanged?.invoke(s, b[0], b[1], b[2])
                // Cleared so that the next gesture takes a fresh snapshot.
                before = null; dragging = false
            }
        }
        return true
    }
}
