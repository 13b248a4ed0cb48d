package com.lanlenix.optihuella

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/** Ensambla la hoja de Registro Dactilar: grillas del layout puro + tinta de cada dedo. */
object TenPrintSheet {

    /** Resultado de un relleno: qué dedos entraron en la hoja y cuáles no tenían ranura. */
    data class Result(val placed: List<Int>, val ignored: List<String>)

    /** Resolución mínima de los mapas de bits para la hoja. */
    const val MIN_BITMAP_DPI = 300f

    fun personFrom(p: Profile): TenPrintLayout.Person = TenPrintLayout.Person(
        name = p.name.trim(),
        // El CC sólo va si no está en blanco.
        idLine = if (p.cc.isNotBlank()) p.idLine() else "",
        city = p.city.trim(),
    )

    /** Fecha larga en español ("d de MMMM de yyyy"). */
    fun dateText(date: Date): String =
        SimpleDateFormat("d 'de' MMMM 'de' yyyy", Locale("es")).format(date)

    /**
     * Vuelca la hoja a [out]. Cada clave de [entries] con ranura rellena SÓLO esa ranura;
     * las claves sin ranura se ignoran y se reportan en [Result.ignored]; el resto de la hoja
     * queda intacto.
     * [vector] elige relleno con Path cuando hay trazo; si no, mapa de bits reescalado a
     * 300 dpi como mínimo sobre el área útil.
     * [date] y [person] alimentan los textos del layout.
     */
    fun write(
        out: OutputStream,
        entries: Map<String, FingerInk>,
        person: TenPrintLayout.Person? = null,
        pageSize: TenPrintLayout.PageSize = TenPrintLayout.PageSize.A4,
        date: Date = Date(),
        vector: Boolean = true,
    ): Result {
        val layout = TenPrintLayout.build(pageSize, person, dateText(date))
        val byNumber = HashMap<Int, FingerInk>()
        val ignored = ArrayList<String>()
        // Keys are turned into slot numbers. When two keys map to the same number, the one
        // iterated later overwrites the earlier.
        for ((key, ink) in entries) {
            val n = TenPrintLayout.slotNumber(key)
            if (n == null) ignored += key else byNumber[n] = ink
        }
        val doc = PdfDocument()
        try {
            val page = doc.startPage(
                PdfDocument.PageInfo.Builder(pageSize.widthPt.roundToInt(), pageSize.heightPt.roundToInt(), 1).create()
            )
            val c = page.canvas
            c.drawColor(Color.WHITE)
            // 1) Grillas + etiquetas.
            drawStatic(c, layout)
            // 2) Tinta de cada dedo recordado, centrada en su ranura.
            for (slot in layout.slots) {
                val ink = byNumber[slot.number] ?: continue
                drawInk(c, ink, slot.inkArea, vector)
            }
            doc.finishPage(page)
            // The caller still owns out and must close it. The finally block releases the
            // PdfDocument even if writeTo throws.
            doc.writeTo(out)   // flush ANTES de close
            out.flush()
        } finally {
            doc.close()
        }
        // placed lists every key that mapped to a slot, even if drawInk then drew nothing (no
        // trace and no bitmap, or a fully transparent bitmap).
        return Result(byNumber.keys.sorted(), ignored)
    }

    // ----- Lo fijo: grillas y textos --------------------------------------------------

    private fun drawStatic(c: Canvas, layout: TenPrintLayout.Layout) {
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; style = Paint.Style.STROKE }
        for (l in layout.lines) {
            stroke.strokeWidth = l.width
            c.drawLine(l.x1, l.y1, l.x2, l.y2, stroke)
        }
        val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(90, 90, 90); style = Paint.Style.STROKE; strokeWidth = 0.8f
        }
        val guide = Paint(grid).apply { color = Color.rgb(170, 170, 170); strokeWidth = 0.4f }
        for (s in layout.slots) {
            val f = s.frame
            c.drawRect(f.x, f.y, f.right, f.bottom, grid)
            // Renglón de referencia justo encima del área de tinta (pequeño margen).
            c.drawLine(f.x, s.inkArea.y - 2f, f.right, s.inkArea.y - 2f, guide)
        }
        val reg = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        val bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        val tp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        for (t in layout.texts) {
            tp.typeface = if (t.bold) bold else reg
            tp.color = if (t.gray) Color.rgb(110, 110, 110) else Color.BLACK
            tp.textSize = t.size
            // Defensa dura contra desbordes: encoge el texto hasta maxWidth (mínimo 5).
            val w = tp.measureText(t.text)
            // Example: size 10, maxWidth 80, measured 100 gives 8. The 5pt floor can still
            // overflow. The w > 0 check rules out dividing by zero.
            if (w > t.maxWidth && w > 0f) tp.textSize = max(5f, t.size * t.maxWidth / w)
            tp.textAlign = when (t.align) {
                TenPrintLayout.Align.LEFT -> Paint.Align.LEFT
                TenPrintLayout.Align.CENTER -> Paint.Align.CENTER
                TenPrintLayout.Align.RIGHT -> Paint.Align.RIGHT
            }
            c.drawText(t.text, t.x, t.baseline, tp)
        }
    }

    // ----- Tinta: el único código por ranura -----------------------------------------

    private fun drawInk(c: Canvas, ink: FingerInk, area: TenPrintLayout.Box, vector: Boolean) {
        // Alpha is dropped, so the ink is always drawn opaque.
        val color = Color.rgb(
            Color.red(ink.color), Color.green(ink.color), Color.blue(ink.color)
        )
        val trace = ink.trace
        val bounds = trace?.bounds()
        if (vector && trace != null && bounds != null) {
            // Relleno vector: Path escalado al dedo, centrado en el área útil.
            val iw = max(1f, bounds[2] - bounds[0])
            val ih = max(1f, bounds[3] - bounds[1])
            val (box, scale) = TenPrintLayout.fit(iw, ih, area)
            // This translation moves the trace's top-left corner onto the fitted box's corner
            // after scaling.
            val dx = box.x - bounds[0] * scale
            val dy = box.y - bounds[1] * scale
            val path = InkExportAndroid.toPath(trace, scale, dx, dy)
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL }
            c.save()
            c.clipRect(area.x, area.y, area.right, area.bottom)   // el contorno no sale de su ranura
            c.drawPath(path, p)
            c.restore()
        } else {
            // Fallback rasterizado con piso duro de 300 dpi (ver constante arriba).
            val bmp = ink.bitmap ?: return
            val b = alphaBounds(bmp) ?: return                    // huella vacía: ranura en blanco
            val (box, _) = TenPrintLayout.fit(b.width().toFloat(), b.height().toFloat(), area)
            // box.w is in points (72 per inch). Example: a 72pt-wide box needs at least 300 px.
            val minTarget = ceil(box.w / 72f * MIN_BITMAP_DPI).toInt()
            var src = Bitmap.createBitmap(bmp, b.left, b.top, b.width(), b.height())
            if (src.width < minTarget) {
                // Height follows the aspect ratio. Long arithmetic avoids Int overflow, and the
                // result is at least 1 px.
                val h = max(1, (src.height.toLong() * minTarget / src.width).toInt())
                val up = Bitmap.createScaledBitmap(src, minTarget, h, true)
                // The intermediate crop is freed, but never when it is the caller's bmp or the
                // same object that scaling returned.
                if (up !== src && src !== bmp) src.recycle()
                src = up
            }
            val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            c.drawBitmap(src, null, RectF(box.x, box.y, box.right, box.bottom), p)
            // Only bitmaps created here are recycled. The caller's bmp stays usable.
            if (src !== bmp) src.recycle()
        }
    }

    /** Bounding-box de los píxeles visibles del mapa de bits (alpha), o null si está vacío. */
    private fun alphaBounds(bmp: Bitmap): Rect? {
        val w = bmp.width; val h = bmp.height
        val row = IntArray(w)
        var minX = w; var minY = h; var maxX = -1; var maxY = -1
        for (y in 0 until h) {
            bmp.getPixels(row, 0, w, 0, y, w, 1)
            for (x in 0 until w) {
                // Alpha 8 or below counts as empty, so near-transparent specks don't widen the
                // bounds.
                if ((row[x] ushr 24) > 8) {
                    if (x < minX) minX = x
                    if (y < minY) minY = y
                    if (x > maxX) maxX = x
                    if (y > maxY) maxY = y
                }
            }
        }
        // Rect's right and bottom are exclusive, hence +1.
        return if (maxX < 0) null else Rect(minX, minY, maxX + 1, maxY + 1)
    }
}
