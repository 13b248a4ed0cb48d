/*
 * Robolectric tests of a saved item's options dialog on the main screen. They cover the three ways
 * to share, export to SVG or to each print PNG size through save-as, renaming, reclassifying a
 * recovered item, and deleting. Items are added straight to the Store, and the main screen is then
 * driven with options() and dialogTitled. Each share is followed through the chooser intent to the
 * file it points to in the share directory.
 */
package com.lanlenix.optihuella

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class ItemOptionsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /** A black ring on transparent, as a saved fingerprint's ink. */
    private fun ink() = Bitmap.createBitmap(200, 240, Bitmap.Config.ARGB_8888).apply {
        // The ring is drawn with Paint's default colour, black, with radius 60 and stroke 14
        // around (100, 120), so it covers (160, 120) on its right side.
        Canvas(this).drawCircle(100f, 120f, 60f, Paint().apply { style = Paint.Style.STROKE; strokeWidth = 14f })
    }

    private fun AlertDialog.edit(text: String) {
        // Searches depth-first and returns the first EditText in the dialog's window.
        fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(window!!.decorView)!!.setText(text)
    }

    private fun MainActivity.shared(): File {
        // The started intent must be a chooser; the send intent it wraps gives, through
        // EXTRA_STREAM, a uri whose last segment names the file in the share directory.
        var started: Intent? = null
        waitFor("compartir") { started = shadowOf(this).nextStartedActivity; started != null }
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        val send = started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        return File(Temp.shareDir(ctx), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment!!)
    }

    @Test
    fun sharesAsTheyAreOnWhiteOrMarkedAndExportsEachSizeThroughSaveAs() {
        val item = Store.add(ctx, Kind.HUELLA, "Índice", "Índice derecho", ink(), 80, "Arco")
        val a = startMain().get()

        a.options("Índice").choose("Compartir (transparente, para documentos)")
        // The transparent share must be byte for byte the stored picture.
        assertArrayEquals(Store.bytes(ctx, item), a.shared().readBytes())

        a.options("Índice").choose("Compartir con fondo blanco (WhatsApp)")
        val white = BitmapFactory.decodeFile(a.shared().path)
        // A 14 px margin is added on every side, giving 228×268; (3, 3) lies in that margin, and
        // (174, 134) is the ring's point (160, 120) moved by the margin.
        assertEquals(listOf(200 + 2 * 14, 240 + 2 * 14), listOf(white.width, white.height))
        assertTrue(Color.red(white.getPixel(3, 3)) > 245 && Color.blue(white.getPixel(3, 3)) > 245)
        assertTrue(Color.red(white.getPixel(14 + 160, 14 + 120)) < 40)   // la tinta, tras el margen

        a.options("Índice").choose("Compartir con marca de agua \"Solo para…\"")
        dialogTitled("Marca de agua").apply { edit("Contrato") }.press(AlertDialog.BUTTON_POSITIVE)
        val marked = BitmapFactory.decodeFile(a.shared().path)
        val px = IntArray(marked.width * marked.height).also { marked.getPixels(it, 0, marked.width, 0, 0, marked.width, marked.height) }
        // Some pixel must be reddish, with red above green by more than 40, which black, white or
        // fully transparent pixels never are.
        assertTrue(px.any { Color.red(it) - Color.green(it) > 40 })

        val sizes = ExportActions.pngSizes(Kind.HUELLA)
        // Row 0 is the SVG and row n is print size n − 1, so the loop runs from 0 to sizes.size
        // inclusive. Each export is first written to the share directory, under the name on the
        // first line of the message, and saving it to the picked uri must delete that copy. A
        // PNG's width is widthMm / 25.4 × dpi, rounded; 40 mm at 300 dpi gives 472.44, so 472 px.
        for (row in 0..sizes.size) {
            a.options("Índice").choose("Exportar en alta calidad (vectorial SVG o PNG de impresión)")
            dialogTitled("Exportar en alta calidad").apply { listView.performItemClick(null, row, 0) }
            val ready = dialogTitled("Archivo listo")
            val temp = File(Temp.shareDir(ctx), ready.findViewById<TextView>(android.R.id.message)!!.text.lines().first())
            ready.press(AlertDialog.BUTTON_NEUTRAL)
            val req = shadowOf(a).nextStartedActivityForResult
            // The suggested file name must not contain the item's id.
            assertFalse(req.intent.getStringExtra(Intent.EXTRA_TITLE)!!.contains(item.id))
            val chosen = File(ctx.filesDir, "elegido_$row")
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(chosen)))
            waitFor("guardar como") { !temp.exists() && chosen.length() > 0 }
            if (row == 0) assertTrue(chosen.readText().contains("<svg"))
            else assertEquals((sizes[row - 1].widthMm / 25.4f * sizes[row - 1].dpi).roundToInt(),
                BitmapFactory.decodeFile(chosen.path).width)
        }
    }

    /**
     * Only the item named Recuperada offers the Marcar como rows. A blank rename must leave the
     * name as it was, and a padded one must be saved trimmed. Deleting after the confirmation must
     * remove both the item and the copy that its earlier share left in the share directory.
     */
    @Test
    fun renameIgnoresABlankNameOnlyARecuperadaIsReclassifiedAndDeleteTakesItsSharedCopies() {
        val kept = Store.add(ctx, Kind.HUELLA, "Índice", "Índice derecho", ink())
        val found = Store.add(ctx, Kind.HUELLA, "Recuperada", "Revisa si es huella o firma", ink())
        val a = startMain().get()
        fun now(id: String) = Store.all(ctx).firstOrNull { it.id == id }

        val opts = a.options("Índice")
        assertFalse(opts.rows().any { it.startsWith("Marcar como") })
        opts.choose("Renombrar")
        dialogTitled("Renombrar").apply { edit("   ") }.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Índice", now(kept.id)!!.name)
        a.options("Índice").choose("Renombrar")
        dialogTitled("Renombrar").apply { edit(" Contrato ") }.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Contrato", now(kept.id)!!.name)

        a.options("Recuperada").choose("Marcar como firma")
        assertEquals(Kind.FIRMA, now(found.id)!!.kind)

        a.options("Contrato").choose("Compartir (transparente, para documentos)")
        val copy = a.shared()
        a.options("Contrato").choose("Eliminar")
        dialogTitled("¿Eliminar \"Contrato\"?").press(AlertDialog.BUTTON_POSITIVE)
        waitFor("borrado") { now(kept.id) == null }
        assertFalse(copy.exists())
        assertEquals(listOf(found.id), Store.all(ctx).map { it.id })
    }
}
