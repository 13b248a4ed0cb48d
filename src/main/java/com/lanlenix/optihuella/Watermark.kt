/*
 * Builds a Spanish "for use of" label with a formatted date, then tiles that label as translucent
 * red bold text over a mutable ARGB_8888 copy of a bitmap, rotated -28 degrees about its center.
 * The result of text is meant to be passed to apply, which draws only on the copy.
 */
package com.lanlenix.optihuella

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.hypot

/** Marca de agua de texto repetido en diagonal. */
object Watermark {

    /** "Solo para: <Nombre> · d/MM/yyyy" o "Solo para uso del d/MM/yyyy" (sin nombre). */
    fun text(docName: String, date: Date = Date()): String {
        val fmt = SimpleDateFormat("d/MM/yyyy", Locale("es"))
        val d = fmt.format(date)
        // The name is trimmed and capped at 40 characters; a blank name selects the nameless
        // wording.
        val n = docName.trim().take(40)
        return if (n.isEmpty()) "Solo para uso del $d" else "Solo para: $n · $d"
    }

    /** Devuelve una copia del bitmap con el texto repetido en diagonal. */
    fun apply(src: Bitmap, text: String): Bitmap {
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(120, 200, 30, 30)
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            // Text size is 1/14 of the longer side, e.g. 700 px gives 50 px.
            textSize = maxOf(out.width, out.height) / 14f
        }
        // Tiles cover a diagonal-sized square centered on the image, so rotated rows still reach
        // every corner.
        val diag = hypot(out.width.toDouble(), out.height.toDouble()).toFloat()
        canvas.save()
        canvas.rotate(-28f, out.width / 2f, out.height / 2f)
        val rowStep = paint.textSize * 2.3f
        val colStep = paint.measureText(text) + paint.textSize * 1.5f
        var y = out.height / 2f - diag / 2
        var row = 0
        while (y < out.height / 2f + diag / 2) {
            // Odd rows shift left by three text sizes, staggering the tiles.
            var x = out.width / 2f - diag / 2 - (row % 2) * (paint.textSize * 3)
            while (x < out.width / 2f + diag / 2) {
                canvas.drawText(text, x, y, paint)
                x += colStep
            }
            y += rowStep
            row++
        }
        canvas.restore()
        return out
    }
}
