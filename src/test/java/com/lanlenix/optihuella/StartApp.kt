/*
 * Builds MainActivity after the same preparation TestApp does, lets the main looper run, approves
 * any biometric prompt, and then forces a measure and layout so the decor view can be drawn into a
 * bitmap. After saving that image, it prints the lock state, the latest toast and every visible
 * text or content description in the view tree, followed by those of any dialog still showing.
 */
package com.lanlenix.optihuella

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanlenix.optihuella.stubs.AndroidKeyStoreStub
import com.lanlenix.optihuella.stubs.MediaImagesProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The README's start, not a test (the test run leaves it out): Robolectric, the app's host here, creates the
 * Application from the manifest and launches the launcher activity; the lock opens as the host allows. It writes
 * target/start.png of the screen and prints the texts on it. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = OptiHuellaApp::class, qualifiers = "w411dp-h820dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        Robolectric.setupContentProvider(MediaImagesProvider::class.java, "media")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling runs the posted start-up work, which is when a biometric prompt can appear; the
        // second idle runs whatever its success posts.
        ShadowLooper.idleMainLooper()
        // The host's biometric sheet, where it asks: the user's finger is accepted.
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()
        println("== ${activity.javaClass.simpleName}, lock ${if (Lock.isUnlocked) "open" else "closed"}")
        val root = activity.window.decorView
        // Measures exactly at the window's current size, with each side at least 1 pixel, and then
        // lays out at the same size so the draw covers the whole screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width.coerceAtLeast(1), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height.coerceAtLeast(1), View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val out = File("target/start.png")
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen written to ${out.absolutePath}")
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        printTexts(root)
        // Only a dialog still showing is printed; its window has its own decor view, outside the
        // activity's tree.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog on top")
            printTexts(it.window!!.decorView)
        }
    }

    /**
     * Walks the tree depth first and skips an invisible view together with all its children. A
     * TextView prints its text, and any other view prints its content description.
     */
    private fun printTexts(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println("${v.javaClass.simpleName}: ${v.text}")
        else if (!v.contentDescription.isNullOrBlank()) println("${v.javaClass.simpleName}: ${v.contentDescription}")
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
