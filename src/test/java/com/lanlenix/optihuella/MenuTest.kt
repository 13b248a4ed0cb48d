/*
 * Checks the main screen's menu and the dialogs it opens, using a fresh MainActivity for every
 * test. The first-run welcome dialog appears on each start and is dismissed with "Ahora no"
 * wherever the test is about something else. Dialog fields are filled by their hints and menu
 * entries chosen by their titles. Results are read back from toasts, window flags, started intents
 * and the stored profile file.
 */
package com.lanlenix.optihuella

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Rebuilt before every test; a reads through it on each use, so it always follows the activity
     * the controller holds.
     */
    private lateinit var c: org.robolectric.android.controller.ActivityController<MainActivity>
    private val a get() = c.get()

    @Before
    fun open() {
        c = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Infix and binds tighter than !=, so this tests the masked FLAG_SECURE bit.
     */
    private fun Window.secure() = attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    private fun AlertDialog.fill(vararg values: Pair<String, String>) {
        // getValue throws for a hint no field has, so a renamed hint fails here rather than being
        // skipped.
        val fields = window!!.decorView.all(EditText::class.java).associateBy { it.hint.toString() }
        values.forEach { (hint, v) -> fields.getValue(hint).setText(v) }
    }

    @Test
    fun misDatosNeedsNameAndNumberAndIsSavedEncrypted() {
        dialog().button("Ahora no")
        a.menu("Mis datos (bloque de firma)")
        val d = dialog()
        assertEquals("Mis datos", d.title())
        // Taken once, so the error checks below look at the same fields the dialog keeps while it
        // stays open.
        val fields = d.window!!.decorView.all(EditText::class.java).associateBy { it.hint.toString() }
        d.button("Guardar")
        // The name is checked before the number: with both empty only the name gets the error, and
        // the dialog stays open.
        assertEquals("Obligatorio", fields.getValue("Nombre completo").error)
        d.fill("Nombre completo" to "Ana Pérez")
        d.button("Guardar")
        assertEquals("Obligatorio", fields.getValue("Número de documento").error)
        assertTrue(d.isShowing)
        d.fill("Tipo de documento (DNI, C.C., C.I., Pasaporte…)" to "C.C.", "Número de documento" to "12345678",
            "Expedida en (opcional)" to "Cali")
        d.button("Guardar")
        assertFalse(d.isShowing)
        assertEquals("Datos guardados", ShadowToast.getTextOfLatestToast())
        // Type "C.C." gives the number its thousands dots, and "de Cali" comes from the optional
        // place.
        assertEquals("C.C. No. 12.345.678 de Cali", Profile.load(app).idLine())
        // Read as ISO_8859_1 so each stored byte is one char: the name must not appear in plain
        // text.
        assertFalse(String(File(app.filesDir, "profile.bin").readBytes(), Charsets.ISO_8859_1).contains("Ana"))
    }

    @Test
    fun theDocumentNumberGetsThousandsDotsOnlyForACedula() {
        fun number(type: String, n: String) = Profile("Ana", n, "", "", type).numberFormatted()
        assertEquals("12.345.678", number("C.C.", "12345678"))
        // The type is matched without regard to case or spaces and the number is trimmed, so "
        // 1234567 " becomes 1.234.567.
        assertEquals("1.234.567", number("c. c.", " 1234567 "))
        // A number with non-digits is left as typed.
        assertEquals("12A-45", number("CC", "12A-45"))
        assertEquals("12345678", number("DNI", "12345678"))
        // Without a type argument the line falls back to "Documento No." followed by the bare
        // number.
        assertEquals("Documento No. 123", Profile("Ana", "123", "", "").idLine())
    }

    @Test
    fun screenshotBlockingCoversTheWindowAndDialogsAndTheMenuShowsLegalTextAndTips() {
        // Blocking is on from the start, both for the window and for the dialog on top of it.
        assertTrue(a.window.secure() && dialog().window!!.secure())
        dialog().button("Ahora no")
        a.menu("Permitir capturas de pantalla")
        assertEquals("Capturas permitidas", ShadowToast.getTextOfLatestToast())
        a.menu("Sobre la validez legal")
        assertEquals("Validez legal" to MainActivity.LEGAL, dialog().title() to dialog().message())
        // Allowing clears FLAG_SECURE on the main window and on dialogs opened afterwards;
        // blocking below sets both again.
        assertFalse(a.window.secure() || dialog().window!!.secure())
        dialog().button("Entendido")
        a.menu("Bloquear capturas de pantalla")
        assertEquals("Capturas bloqueadas", ShadowToast.getTextOfLatestToast())
        a.menu("Consejos para una buena huella")
        assertEquals("Consejos" to MainActivity.TIPS, dialog().title() to dialog().message())
        assertTrue(a.window.secure() && dialog().window!!.secure())
    }

    @Test
    fun theAssistantRunsItsStepsOnFirstRunAndAgainFromTheMenu() {
        assertEquals("Bienvenido a OptiHuella", dialog().title())
        dialog().button("Empezar")
        assertEquals("Mis datos", dialog().title())
        dialog().fill("Nombre completo" to "Ana Pérez", "Número de documento" to "X99")
        dialog().button("Guardar")
        assertEquals("Paso 2 de 3 · Tu firma", dialog().title())
        dialog().button("Dibujar firma")
        // nextStartedActivity takes the intent off the shadow's queue, so each started screen is
        // read once.
        assertEquals(SignatureActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Coming back from the signature screen is what brings up step 3.
        c.pause().resume()
        assertEquals("Paso 3 de 3 · Tu huella", dialog().title())
        dialog().button("Saltar")
        assertEquals("¡Listo!", dialog().title())
        dialog().button("Entendido")
        // Once finished, resuming shows no dialog: the assistant does not run again by itself,
        // only from the menu.
        c.pause().resume()
        assertFalse(dialog().isShowing)
        a.menu("Asistente de inicio")
        assertEquals("Bienvenido a OptiHuella", dialog().title())
    }

    @Test
    fun aboutOpensFromTheBrandAndTheMenuAndItsLinksGoToTheHostViewer() {
        a.findViewById<View>(R.id.brand)!!.performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        dialog().button("Ahora no")
        a.menu("Acerca de OptiHuella")
        // Built from the intent the menu started, so About runs with exactly what the app sends.
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val root = about.window.decorView
        // With checkActivities on, starting an intent that nothing resolves throws, which makes
        // the link handler show its no-app toast.
        shadowOf(app).checkActivities(true)
        root.withText("estudio-demo.example").performClick()
        assertEquals("No hay ninguna app para abrir el enlace", ShadowToast.getTextOfLatestToast())

        // An extra activity registered for VIEW intents on https and mailto, so the links resolve
        // and their intents are recorded.
        val viewer = ComponentName("org.example.viewer", "org.example.viewer.View")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(viewer)
            addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https"); addDataScheme("mailto") })
        }
        // Each label pairs with the exact URI its click must send; the e-mail link carries a
        // subject with the space encoded as %20.
        listOf("estudio-demo.example" to AboutActivity.SITE, "github.com/autor-ejemplo" to AboutActivity.GITHUB,
            AboutActivity.EMAIL to "mailto:${AboutActivity.EMAIL}?subject=OptiHuella%201.7.1").forEach { (label, uri) ->
            root.withText(label).performClick()
            val sent = shadowOf(about).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to uri, sent.action to sent.dataString)
        }
    }
}
