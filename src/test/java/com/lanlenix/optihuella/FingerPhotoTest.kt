/*
 * Robolectric tests of the photo path: a photo of several fingertips is imported through the
 * picker, each finger is offered as its own crop, and ProcessActivity analyses, renders and saves
 * one print. The first test follows a selection through a returned result, a pause, a recreate,
 * and a restore after its crops were wiped. The second drives ProcessActivity's controls and
 * checks the saved item against what the screen showed. Both tests draw synthetic images with
 * fingertips() and wait on background work with waitFor.
 */
package com.lanlenix.optihuella

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.lanlenix.optihuella.databinding.ActivityProcessBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sqrt

/** Light paper with fingertip ovals of dark concentric ridges (period 9 px) centred at [cx]. */
private fun fingertips(w: Int, h: Int, rx: Float, ry: Float, vararg cx: Float): Bitmap {
    // Pixels start at 235. Inside each oval (normalised radius r below 1) the grey becomes 150 +
    // 85·cos over r·rx with a 9 px period, so it spans 65 to 235, and a later centre wins where
    // ovals overlap. At 900×420 with rx 110, ry 170 and centres 150, 450 and 750, the ovals span x
    // 40–260, 340–560 and 640–860 around y 210, with 80 px of paper between them.
    val px = IntArray(w * h)
    for (y in 0 until h) for (x in 0 until w) {
        var g = 235
        for (c in cx) {
            val dx = (x - c) / rx; val dy = (y - h / 2f) / ry
            val r = sqrt(dx * dx + dy * dy)
            if (r < 1f) g = (150 + 85 * cos(2 * PI * r * rx / 9)).toInt()
        }
        px[y * w + x] = Color.rgb(g, g, g)
    }
    return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
}

@RunWith(RobolectricTestRunner::class)
class FingerPhotoTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun photoWithThreeFingersOffersEachAndTheSelectionSurvivesARotation() {
        val photo = File(ctx.filesDir, "tres_dedos.jpg")
        photo.outputStream().use {
            fingertips(900, 420, 110f, 170f, 150f, 450f, 750f).compress(Bitmap.CompressFormat.JPEG, 92, it)
        }
        val c = startMain()
        c.get().findViewById<View>(R.id.importPhoto)!!.performClick()
        // The import button asks the host for a picture; the reply with the file's uri must bring
        // up the three-finger dialog.
        val pick = shadowOf(c.get()).nextStartedActivityForResult
        shadowOf(c.get()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        val d = dialogTitled("Se ven 3 huellas")
        assertEquals((1..3).map { "Huella $it de 3 (contando desde la izquierda)" } + "Recortar la foto a mano", d.rows())
        d.choose("Huella 2 de 3 (contando desde la izquierda)")
        // Choosing a finger writes its crop and starts ProcessActivity for result on it. A
        // RESULT_OK reply must delete the crop, and the next resume must offer only the two
        // fingers left.
        val proc = shadowOf(c.get()).nextStartedActivityForResult
        assertEquals(ProcessActivity::class.java.name, proc.intent.component!!.className)
        val crop = File(proc.intent.getStringExtra(ProcessActivity.EXTRA_PATH)!!)
        assertTrue(crop.exists())
        shadowOf(c.get()).receiveResult(proc.intent, Activity.RESULT_OK, null)
        assertFalse(crop.exists())
        c.pause().resume()
        assertEquals(listOf("Huella 1 de 3 (contando desde la izquierda)", "Huella 3 de 3 (contando desde la izquierda)",
            "Recortar la foto a mano"), dialogTitled("Quedan 2 huellas").rows())

        // After recreate the remaining choice must show again; the state is saved for later, and
        // the negative button must then empty the fingers directory.
        c.recreate()
        val again = dialogTitled("Quedan 2 huellas")
        assertEquals(3, again.rows().size)
        val state = Bundle().also { c.saveInstanceState(it) }
        again.press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(0, Temp.fingersDir(ctx).listFiles()!!.size)
        // A selection restored after its crops were wiped (process death) says so instead.
        Robolectric.buildActivity(MainActivity::class.java).setup(state)
        assertTrue(ShadowToast.showedToast("Las huellas separadas se borraron por seguridad al cerrarse la app: vuelve a elegir la foto"))
    }

    /**
     * The photo is passed as a path, not marked as from the camera. idle means save is enabled and
     * busy is gone, the state after the analysis and after each render.
     */
    @Test
    fun processShowsTheAnalysisRendersEachSettingAndSavesAHuellaAtTwiceTheSize() {
        val photo = File(ctx.filesDir, "huella.jpg")
        photo.outputStream().use { fingertips(360, 440, 150f, 190f, 180f).compress(Bitmap.CompressFormat.JPEG, 92, it) }
        val a = Robolectric.buildActivity(ProcessActivity::class.java, Intent(ctx, ProcessActivity::class.java)
            .putExtra(ProcessActivity.EXTRA_PATH, photo.path).putExtra(ProcessActivity.EXTRA_FROM_CAMERA, false)).setup().get()
        val v = ActivityProcessBinding.bind(a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        val idle = { v.save.isEnabled && v.busy.visibility == View.GONE }
        waitFor("análisis", idle)
        // Quality and pattern are read from the shown text, the pattern being the shortest run
        // before " · "; both must match the saved item.
        val quality = Regex("Calidad \\(orientativa\\): (\\d+)/100").find(v.quality.text)!!.groupValues[1].toInt()
        assertEquals(View.VISIBLE, v.issues.visibility)
        val pattern = Regex("Patrón \\(orientativo\\): (.+?) · ").find(v.pattern.text)!!.groupValues[1]

        fun shown() = (v.result.drawable as BitmapDrawable).bitmap
        // changes() keeps the shown bitmap, acts, waits until the screen is idle with a different
        // bitmap object, and then requires different pixels, so each setting must cause a real new
        // render.
        fun changes(what: String, act: () -> Unit) {
            val before = shown(); act()
            waitFor(what) { idle() && shown() !== before }
            assertFalse(what, shown().sameAs(before))
        }
        changes("contraste") { v.contrast.progress = 60 }
        changes("umbral") { v.threshold.progress = 120 }
        changes("invertir") { v.invert.isChecked = true }
        changes("tinta azul") { v.colorBlue.performClick() }
        val px = IntArray(shown().width * shown().height).also { shown().getPixels(it, 0, shown().width, 0, 0, shown().width, shown().height) }
        // it ushr 24 is the alpha byte; the pixel must be mostly opaque and its RGB exactly the
        // value checked, not merely bluish.
        assertTrue(px.any { it ushr 24 > 128 && it and 0xFFFFFF == 0x1A3A8F })

        ShadowLooper.idleMainLooper()
        assertEquals("Huella índice derecho", v.name.text.toString())
        // The name field follows the spinner only after the main looper runs; position 3 must give
        // anular derecho.
        v.finger.setSelection(3); ShadowLooper.idleMainLooper()
        assertEquals("Huella anular derecho", v.name.text.toString())
        // With hires checked, the saved picture must be twice the width of the last render shown.
        v.hires.isChecked = true
        v.save.performClick()
        waitFor("guardado") { a.isFinishing }
        val item = Store.all(ctx).single()
        assertEquals(listOf(Kind.HUELLA, "Huella anular derecho", "Anular derecho", quality),
            listOf(item.kind, item.name, item.detail, item.quality))
        assertEquals(pattern, item.pattern)
        assertEquals(2 * shown().width, Store.load(ctx, item)!!.width)
    }
}
