/*
 * Exercises the finger-drawn signature screen reached from the main screen's sign button. Strokes
 * reach SignatureView as synthetic touch events, and ink colour, undo, clear and save are driven
 * through buttons found by their text. The saved item is read back from Store to check its kind,
 * its name and that the blue ink survived saving. A second test checks that the strokes and the
 * chosen ink outlive a configuration change.
 */
package com.lanlenix.optihuella

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignatureTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Takes x,y pairs: the first pair is ACTION_DOWN, the last ACTION_UP and any others
     * ACTION_MOVE, 2 ms apart. For example, stroke(30f, 90f, 140f, 95f) sends DOWN at (30,90),
     * then UP at (140,95). A single pair sends only DOWN, because the 0 branch is matched first.
     */
    private fun SignatureView.stroke(vararg xy: Float) {
        val t = SystemClock.uptimeMillis()
        for (i in xy.indices step 2) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; xy.size - 2 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0))
        }
    }

    /**
     * Collects every distinct ARGB value in the bitmap, so a test can ask whether an ink colour
     * appears at all.
     */
    private fun Bitmap.colours() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }.toSet()

    /** The main screen's "Añadir firma" → "Dibujar con el dedo". */
    private fun drawScreen(): ActivityController<SignatureActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.sign)!!.performClick()
        dialog().choose("Dibujar con el dedo")
        // Robolectric records the started intent but does not launch it, so the signature screen
        // is built from that intent.
        return Robolectric.buildActivity(SignatureActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    @Test
    fun aSignatureDrawnWithTheFingerIsSavedAsAFirma() {
        val a = drawScreen().get()
        val root = a.window.decorView
        val pad = root.all(SignatureView::class.java).single()

        root.withText("Guardar firma").performClick()
        // Saving an empty pad shows this toast and saves nothing.
        assertEquals("Firma primero en el recuadro blanco", ShadowToast.getTextOfLatestToast())
        pad.stroke(20f, 40f, 60f, 70f, 110f, 30f, 150f, 60f)
        root.withText("Tinta: negra").performClick()
        // Here the button is only looked up, to check that its label changed to the blue ink.
        root.withText("Tinta: azul")
        pad.stroke(30f, 90f, 140f, 95f)
        val blue = Color.parseColor("#1A3A8F")
        assertTrue(pad.export()!!.colours().containsAll(listOf(Color.BLACK, blue)))
        root.withText("Deshacer").performClick()
        // Undo removes only the last stroke, the blue one: black remains and blue is gone.
        assertEquals(true to false, pad.export()!!.colours().let { (Color.BLACK in it) to (blue in it) })
        root.withText("Borrar").performClick()
        assertTrue(pad.isEmpty)

        pad.stroke(20f, 40f, 90f, 80f, 150f, 40f)
        root.withText("Guardar firma").performClick()
        dialog().window!!.decorView.all(EditText::class.java).single().setText("Firma contrato")
        dialog().button("Guardar")
        // Saving finishes the activity, and the test waits for that before it reads the toast and
        // the store.
        waitFor("saved") { a.isFinishing }
        assertEquals("Firma guardada", ShadowToast.getTextOfLatestToast())
        val item = Store.all(app).single()
        assertEquals(Kind.FIRMA to "Firma contrato", item.kind to item.name)
        assertTrue(blue in Store.load(app, item)!!.colours())
    }

    @Test
    fun aTurnOfThePhoneKeepsTheStrokesAndTheInk() {
        val c = drawScreen()
        c.get().window.decorView.all(SignatureView::class.java).single().stroke(20f, 40f, 60f, 70f, 110f, 30f)
        c.get().window.decorView.withText("Tinta: negra").performClick()
        // Switching to landscape and applying the new configuration recreates the activity. The
        // new pad must still hold the stroke, and the ink button must still read blue.
        RuntimeEnvironment.setQualifiers("+land")
        c.configurationChange(app.resources.configuration)
        val root = c.get().window.decorView
        root.withText("Tinta: azul")
        assertFalse(root.all(SignatureView::class.java).single().isEmpty)
    }
}
