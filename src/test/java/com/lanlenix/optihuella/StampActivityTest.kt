/*
 * Tests the document-stamping screen end to end. A PDF or photo is handed back as the document
 * picker's result, and stamps (signature, block, rubric, fingerprint) are placed through the
 * screen's buttons and dialogs. Export writes a PDF to the share directory, which is rendered with
 * PDFBox so pixels can be checked at positions computed from each Stamp. A Stamp holds its centre
 * (cx, cy) and width (nw) as fractions of the page: drag turns these into view pixels and at turns
 * them into bitmap pixels. Templates and the return after the process has ended are covered too.
 */
package com.lanlenix.optihuella

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class StampActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * A 600 by 800 page has the 3:4 width-to-height shape that drag's fitting arithmetic assumes.
     */
    private fun white() = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }

    /** A transparent signature with a black bar across its middle. */
    private fun signature() = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888).apply {
        // Black fills x 20 to 279 and y 30 to 69, so the middle of the signature is inked and its
        // corners stay transparent.
        for (x in 20 until 280) for (y in 30 until 70) setPixel(x, y, Color.BLACK)
    }

    /**
     * The files must sit under a directory that FileProvider serves, or getUriForFile throws.
     * Temp.wipeAll is later expected to remove them.
     */
    private fun file(name: String) = File(Temp.scanDir(ctx).apply { mkdirs() }, name)

    /**
     * Each page is supplied lazily: List(pages) { { white() } } builds one lambda per page, each
     * returning a new white bitmap.
     */
    private fun pdf(name: String, pages: Int) =
        file(name).also { f -> DocBuilder.imagesToPdf(ctx, List(pages) { { white() } }, f) }

    /** The host document picker hands back [f]; the screen then shows its [pages] pages. */
    private fun StampActivity.open(f: File, pages: Int) = apply {
        // The intent that answer returns must be ACTION_OPEN_DOCUMENT, which shows the screen
        // asked the picker for a document.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)).action)
        // Pages load asynchronously, so this waits until the screen's page count reaches the
        // expected number.
        waitFor { this.pages == pages }
    }

    /** "Firmar documento" → "Abrir un PDF o una foto del teléfono" on the main screen, and [f] from the picker. */
    private fun signDocument(f: File, pages: Int): ActivityController<StampActivity> {
        val main = startMain().get()
        main.findViewById<View>(R.id.stampPdf)!!.performClick()
        dialogTitled("Firmar documento").choose("Abrir un PDF o una foto del teléfono")
        return main.opened(StampActivity::class.java).also { it.get().open(f, pages) }
    }

    /** Drags a finger on the page from the centre of [s] by (fx, fy) page fractions. */
    private fun drag(a: StampActivity, s: Stamp, fx: Float, fy: Float) {
        val v = a.window.decorView.all(PageStampView::class.java).single()
        // The page is fitted (4:3, 12 px margin) and centred in the view.
        val w = minOf(v.width - 24f, (v.height - 24f) * 3 / 4); val h = w * 4 / 3
        // The page is fitted inside a 12-pixel margin. For example, a 376 by 600 view gives w =
        // min(352, 576 × 3/4 = 432) = 352 and h ≈ 469.3, so the page starts at x = 12 and y ≈
        // 65.3, and a stamp at cx 0.5 sits at x = 12 + 176 = 188.
        val x = (v.width - w) / 2 + s.cx * w; val y = (v.height - h) / 2 + s.cy * h
        val t = SystemClock.uptimeMillis()
        // The finger moves in five equal steps 20 ms apart, so the total offset is fx·w by fy·h
        // pixels: fx and fy fractions of the page.
        fun ev(action: Int, k: Int) =
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * k, action, x + fx * w * k / 5, y + fy * h * k / 5, 0))
        ev(MotionEvent.ACTION_DOWN, 0)
        (1..5).forEach { ev(MotionEvent.ACTION_MOVE, it) }
        ev(MotionEvent.ACTION_UP, 5)
    }

    /** Exports through the real dialogs, shares, and renders the first page of the shared PDF. */
    private fun export(a: StampActivity, mark: String?): Bitmap {
        a.tap("Exportar")
        val ask = dialog()
        // With a mark, the text is typed and the positive button applies it; without one, the
        // neutral button exports with no mark.
        if (mark != null) {
            ask.window!!.decorView.all(EditText::class.java).single().setText(mark)
            ask.press(AlertDialog.BUTTON_POSITIVE)
        } else ask.press(AlertDialog.BUTTON_NEUTRAL)
        // !== compares by identity, so the wait lasts until a new dialog has replaced the first
        // one.
        waitFor { dialog() !== ask }
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        // Sharing goes through a chooser intent, and the shared PDF must be the only file in the
        // share directory.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).nextStartedActivity.action)
        val out = Temp.shareDir(ctx).listFiles()!!.single()
        // A scale of 1 renders one bitmap pixel per PDF point.
        return PDDocument.load(out).use { PDFRenderer(it).renderImage(0, 1f) }
    }

    /** The page pixel at fractions (fx, fy) of the stamp's own rectangle. */
    private fun at(pg: Bitmap, s: Stamp, fx: Float, fy: Float): Int {
        // The stamp's width is nw of the page width, and its height is that width times aspect().
        // For example, on a 600-pixel page, nw 0.25 and an aspect of 0.5 give a 150 by 75
        // rectangle, and (0.5, 0.5) falls on its centre at (cx·600, cy·height).
        val w = s.nw * pg.width; val h = w * s.aspect()
        return pg.getPixel((s.cx * pg.width - w / 2 + fx * w).toInt(), (s.cy * pg.height - h / 2 + fy * h).toInt())
    }

    /**
     * Dark means both red and green are below 90, which black ink meets; blue is not checked.
     */
    private fun dark(c: Int) = Color.red(c) < 90 && Color.green(c) < 90

    /** Coloured (not grey) pixels in the stamp's rectangle: the watermark's ink. */
    private fun tinted(pg: Bitmap, s: Stamp) =
        (1 until 20).flatMap { i -> (1 until 20).map { j -> at(pg, s, i / 20f, j / 20f) } }
            .count { maxOf(Color.red(it), Color.blue(it)) - Color.green(it) > 60 }

    @Test
    fun savedSignatureSignsAPhotoAndABlockMovesUp() {
        val photo = file("hoja.jpg").apply { outputStream().use { white().compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        val mine = Store.add(ctx, Kind.FIRMA, "Mi firma", "Firma manuscrita", signature())
        Store.add(ctx, Kind.HUELLA, "Índice derecho", "Índice derecho",
            Bitmap.createBitmap(200, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) })
        Profile.save(ctx, Profile("Ana Pérez", "12345678", "Cali", "Cali", "C.C."))
        val main = startMain().get()
        main.options("Mi firma").choose("Usar para firmar un documento")
        val a = main.opened(StampActivity::class.java).get().open(photo, 1)

        // The signature it was opened with is on the page.
        waitFor { a.stamps.size == 1 }
        assertEquals(mine.id, a.stamps[0].itemId)
        // Each choose(0) picks the first entry of one of the block's two dialogs.
        a.tap("+ Bloque"); dialog().choose(0); dialog().choose(0)
        waitFor { a.stamps.size == 2 }
        val (sig, block) = a.stamps
        assertEquals(Kind.BLOQUE, block.kind)
        // A block's itemId is not a stored item's id; it carries the bloque| prefix.
        assertTrue(block.itemId.startsWith("bloque|"))
        // The drag updates block in place, so a copy keeps its position from before the drag.
        val before = block.copy()
        drag(a, block, 0f, -0.5f)
        // Dragging by -0.5 page heights moves the centre half a page up, within 0.02 to allow for
        // touch rounding.
        assertEquals(before.cy - 0.5f, block.cy, 0.02f)

        val pg = export(a, null)
        // The signature's bar and the block's fingerprint are on the page where they were placed;
        // where the block was before the drag, the page is blank.
        assertTrue(dark(at(pg, sig, 0.5f, 0.5f)))
        // The fingerprint sits at this point of the block's rectangle, and the same point of the
        // old rectangle must now be near white.
        assertTrue(dark(at(pg, block, 0.86f, 0.46f)))
        assertTrue(Color.red(at(pg, before, 0.86f, 0.46f)) > 240)
    }

    @Test
    fun rubricGoesOnEveryPageMovesAsOneUndoesAndStaysUnmarked() {
        val rubric = Store.add(ctx, Kind.FIRMA, "Mi rúbrica", "Firma manuscrita", signature())
        // The pause keeps the two signatures from being added in the same millisecond, so their
        // order is not left to a tie.
        Thread.sleep(5)
        Store.add(ctx, Kind.FIRMA, "Mi firma", "Firma manuscrita", signature())
        val a = signDocument(pdf("dos.pdf", 2), 2).get()

        // Rubric-named signatures are offered first.
        a.tap("+ Rúbrica"); dialog().choose(0)
        waitFor { a.stamps.size == 2 }
        // One rubric per page, both with the same group, so they move and undo together.
        assertEquals(listOf(0, 1), a.stamps.map { it.page })
        assertTrue(a.stamps.all { it.itemId == rubric.id && it.kind == Kind.RUBRICA && it.group == a.stamps[0].group })

        val (r0, r1) = a.stamps
        val start = r0.copy()
        drag(a, r0, -0.4f, -0.4f)
        // Dragging r0 moves r1 by the same offset, and their cy values stay exactly equal.
        assertEquals(start.cx - 0.4f, r1.cx, 0.02f)
        assertEquals(r0.cy, r1.cy, 0f)
        a.tap("Deshacer")
        // A single undo returns both stamps in the group to their starting position.
        assertTrue(listOf(r0, r1).all { it.cx == start.cx && it.cy == start.cy })

        // A second signature, placed by hand, gets the watermark; the rubric does not.
        a.tap("+ Firma"); dialog().choose(0)
        waitFor { a.stamps.size == 3 }
        val pg = export(a, "Contrato")
        assertTrue(dark(at(pg, r0, 0.5f, 0.5f)))
        // tinted samples a 19 by 19 grid inside the stamp and counts pixels where red or blue
        // exceeds green by more than 60, which black, white or grey never do. Zero inside the
        // rubric means the mark skipped it.
        assertEquals(0, tinted(pg, r0))
        assertTrue(tinted(pg, a.stamps[2]) > 0)
    }

    @Test
    fun templateFromATwoPageDocumentAppliesToAThreePageOne() {
        Store.add(ctx, Kind.FIRMA, "Mi firma", "Firma manuscrita", signature())
        Store.add(ctx, Kind.HUELLA, "Pulgar derecho", "Pulgar derecho", signature())
        val a = signDocument(pdf("dos.pdf", 2), 2).get()
        a.tap("+ Rúbrica"); dialog().choose(0)
        a.tap("+ Firma"); dialog().choose(0)
        waitFor { a.stamps.size == 3 }
        // ▶ moves to page 2. Button extends TextView, so the page label is looked for among
        // TextViews that are not buttons.
        a.tap("▶")
        waitFor { a.window.decorView.all(TextView::class.java).any { it !is Button && it.text == "2 / 2" } }
        a.tap("+ Huella"); dialog().choose(0)
        waitFor { a.stamps.size == 4 }

        a.tap("Plantillas"); dialog().choose(0)
        dialog().window!!.decorView.all(EditText::class.java).single().setText("Contrato")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        // The template records each stamp's pages: the rubric as all, the signature as p:0 (page
        // index 0), and the fingerprint, placed on the final page, as last.
        assertEquals(listOf("all", "p:0", "last"), Templates.all(ctx).single().entries.map { it.pages })

        a.tap("Abrir")
        // On three pages, all expands to 0, 1 and 2, p:0 stays on page 0 and last becomes page 2:
        // 3 + 1 + 1 = 5 stamps.
        a.open(pdf("tres.pdf", 3), 3)
        a.tap("Plantillas"); dialog().choose(1)
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        waitFor { a.stamps.size == 5 }
        val pagesByKind = a.stamps.groupBy({ it.kind }, { it.page })
        assertEquals(mapOf(Kind.RUBRICA to listOf(0, 1, 2), Kind.FIRMA to listOf(0), Kind.HUELLA to listOf(2)), pagesByKind)

        a.tap("Plantillas"); dialog().choose(1)
        // In the chosen template's dialog, the neutral button deletes the template.
        dialog().press(AlertDialog.BUTTON_NEUTRAL)
        assertTrue(Templates.all(ctx).isEmpty())
    }

    @Test
    fun aReturnAfterTheProcessEndedClosesTheScreenAndSaysWhy() {
        val c = signDocument(pdf("dos.pdf", 2), 2)
        // Saving the instance state and building a new activity from it reproduces a return after
        // the process has ended.
        val saved = Bundle().also { c.saveInstanceState(it) }
        // The process ends; the app's next start wipes the temporary files, the document among them.
        Temp.wipeAll(ctx)
        // The activity is rebuilt from the same intent and saved state, but its document file is
        // gone, so the screen shows a toast and finishes.
        val again = Robolectric.buildActivity(StampActivity::class.java, c.intent).setup(saved).get()
        assertEquals("El documento se borró por seguridad al cerrarse la app: vuelve a abrirlo", ShadowToast.getTextOfLatestToast())
        assertTrue(again.isFinishing)
    }
}
