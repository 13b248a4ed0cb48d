/*
 * Robolectric tests of the capture screen, reached through the main screen's scan button with the
 * camera permission granted or denied, the auto-capture preference set and a scene shown to the
 * camera. Each test waits on the app's threads with waitFor and then checks the outcome: a manual
 * or automatic capture ends the screen and starts ProcessActivity on one decodable photo, a
 * refusal ends it with a hint, and the controls update their labels and the preference. After each
 * test the camera is shown null, so a scene never carries into the next test.
 */
package com.lanlenix.optihuella

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.camera.core.StandInCamera
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class CaptureActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun darkness() = StandInCamera.show(null)

    /** A finger seen by the camera: curved dark ridges in an oval on a light background. */
    private fun fingerprint(): Bitmap {
        // The frame is 960×1280 and grey 215. Inside an oval centred at (480, 576), with half-axes
        // of about 346 and 435 px, the grey follows a sine of period 16 px down the image, shifted
        // by up to 40 px by a slower sine across it, so values run from 60 to 180 and the ridges
        // curve.
        val w = 960; val h = 1280
        val px = IntArray(w * h) { Color.rgb(215, 215, 215) }
        for (y in 0 until h) for (x in 0 until w) {
            val nx = (x - w * 0.5) / (w * 0.36); val ny = (y - h * 0.45) / (h * 0.34)
            if (nx * nx + ny * ny > 1) continue
            val v = (120 + 60 * sin(2 * PI * (y + 40 * sin(x / 160.0)) / 16)).toInt()
            px[y * w + x] = Color.rgb(v, v, v)
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    /** "Escanear huella" on the main screen, the camera allowed or not and seeing [scene]. */
    private fun open(auto: Boolean = false, scene: Bitmap? = null, allowed: Boolean = true): ActivityController<CaptureActivity> {
        // Permission, preference and scene are all set before the main screen starts and its scan
        // button is clicked; the CaptureActivity is then built from the app's own intent.
        if (allowed) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        Prefs.setAutoCapture(app, auto)
        StandInCamera.show(scene)
        val main = startMain().get()
        main.findViewById<View>(R.id.scan)!!.performClick()
        return main.opened(CaptureActivity::class.java)
    }

    private fun <T : View> CaptureActivity.v(id: Int): T = findViewById<T>(id)!!

    private fun status(a: CaptureActivity) = a.v<TextView>(R.id.status).text.toString()

    /**
     * Needs the next explicit start to be ProcessActivity with the from-camera flag and a
     * decodable path, and that file must be the only one in the cache directory whose name starts
     * with capture.
     */
    private fun assertOpensProcessOnOnePhoto(a: CaptureActivity) {
        val next = a.started(ProcessActivity::class.java)
        assertTrue(next.getBooleanExtra(ProcessActivity.EXTRA_FROM_CAMERA, false))
        val photo = File(next.getStringExtra(ProcessActivity.EXTRA_PATH)!!)
        assertNotNull(photo.inputStream().use { BitmapFactory.decodeStream(it) })
        // The other photos of the burst are gone.
        assertEquals(listOf(photo.name), app.cacheDir.list()!!.filter { it.startsWith("capture") })
    }

    /**
     * The shutter is clicked twice in a row; the busy view must show at once, and the screen must
     * still finish with exactly one photo kept.
     */
    @Test
    fun manualShutterTakesTheBurstAndOpensProcessOnTheSharpest() {
        val c = open(auto = false, scene = fingerprint())
        val a = c.get()
        waitFor { status(a).isNotEmpty() }
        val shutter = a.v<View>(R.id.shutter)
        shutter.performClick()
        shutter.performClick()
        assertEquals(View.VISIBLE, a.v<View>(R.id.busy).visibility)
        waitFor { a.isFinishing }
        assertOpensProcessOnOnePhoto(a)
        c.destroy()
    }

    /**
     * With auto-capture on and a steady ridged scene, no tap is made; the guide must end in state
     * 2 with a progress of 1.
     */
    @Test
    fun steadyGoodFramesFireTheCaptureByItself() {
        val c = open(auto = true, scene = fingerprint())
        val a = c.get()
        waitFor { a.isFinishing }
        // The fire left the guide ready with its ring full.
        val guide = a.v<GuideOverlay>(R.id.guide)
        assertEquals(2, guide.state)
        assertEquals(1f, guide.progress)
        assertOpensProcessOnOnePhoto(a)
        c.destroy()
    }

    /**
     * The result is delivered by hand, using the request code Robolectric recorded; a denial must
     * finish the screen right away, with no waiting, and toast a pointer to Huella desde foto.
     */
    @Test
    fun refusedPermissionFinishesPointingToThePhotoImport() {
        val a = open(allowed = false).get()
        val req = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(a.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Huella desde foto"))
    }

    /**
     * open() leaves auto-capture off, so the switch starts unchecked and one click must store
     * true. The torch label flips on every click, and zoom progress 10 must read 2.0×.
     */
    @Test
    fun torchZoomAndAutoChangeTheControlsAndThePreference() {
        val c = open()
        val a = c.get()
        ShadowLooper.idleMainLooper()
        val torch = a.v<TextView>(R.id.torch)
        assertEquals("Linterna: no", torch.text.toString())
        torch.performClick(); ShadowLooper.idleMainLooper()
        assertEquals("Linterna: sí", torch.text.toString())
        torch.performClick(); ShadowLooper.idleMainLooper()
        assertEquals("Linterna: no", torch.text.toString())

        val zoomText = a.v<TextView>(R.id.zoomText)
        assertEquals("1.0×", zoomText.text.toString())
        a.v<SeekBar>(R.id.zoom).progress = 10
        ShadowLooper.idleMainLooper()
        assertEquals("2.0×", zoomText.text.toString())

        val auto = a.v<MaterialSwitch>(R.id.auto)
        assertFalse(auto.isChecked)
        auto.performClick()
        assertTrue(Prefs.autoCapture(app))
        c.destroy()
    }
}
