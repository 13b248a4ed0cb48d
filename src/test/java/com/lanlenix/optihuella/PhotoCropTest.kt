/*
 * Runs the photo paths end to end: a finger photo through the crop screen into processing, and a
 * signature photo from the gallery or the camera app through the crop screen into the signature
 * screen and the store. Pictures are painted pixel by pixel and saved as PNG. The crop frame is
 * found by rendering CropView and looking for its handle colour, then moved with synthetic touch
 * events. Background work is awaited on visible state such as cropped() or the save button, and
 * leaving a screen must delete the photo file it was handed.
 */
package com.lanlenix.optihuella

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.hypot
import kotlin.math.sin

/** Jobs 4 (one finger from a photo: CropActivity/CropView) and 7 (signature from a photo: gallery or camera app). */
@RunWith(RobolectricTestRunner::class)
class PhotoCropTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * The ink the "Azul" choice must give, compared exactly in the preview and in the stored PNG.
     */
    private val blue = Color.rgb(26, 58, 143)

    @Test
    fun photoOfOneFingerIsCroppedAfterAQuarterTurnIntoProcess() {
        // 300×400 photo, one ridged fingertip in its top-right quarter.
        val photo = picture(300, 400) { x, y ->
            val r = hypot((x - 215) / 50.0, (y - 105) / 70.0)
            // r is the distance scaled to an ellipse of 50 by 70 px centred at (215,105), so the
            // finger spans x 165–265 and y 35–175, inside the top-right quarter; sin(15πr) > 0
            // paints alternate rings dark.
            if (r <= 1 && sin(r * 60 * Math.PI / 4) > 0) Color.rgb(70, 50, 40) else Color.rgb(230, 220, 210)
        }
        val main = startMain().get()
        main.findViewById<View>(R.id.importPhoto)!!.performClick()
        main.answer(Uri.fromFile(photo))
        val crop = main.opened(CropActivity::class.java).get()
        val view = crop.window.decorView.all(CropView::class.java).single()
        // cropped() stays null until the photo is in, and dragging before then would move nothing.
        waitFor { view.cropped() != null }

        crop.tap("Girar")
        // Top-left corner to the view's centre, which is the photo's centre, bottom-right corner
        // out of the turned photo: its bottom-right quarter.
        val f = frameOnScreen(view)
        // Moves the frame's top-left corner by the gap between it and the view's centre.
        drag(view, topLeft = true, view.width / 2f - f.left, view.height / 2f - f.top)
        // 1000 px lies past the photo on both axes, so the frame stops at the photo's bottom-right
        // edge.
        drag(view, topLeft = false, 1000f, 1000f)
        crop.tap("Usar recorte")

        val process = crop.started(ProcessActivity::class.java)
        // The default is true, so a missing extra also fails: this photo came from the gallery.
        assertFalse(process.getBooleanExtra("fromCamera", true))
        val out = BitmapFactory.decodeFile(process.getStringExtra("path"))
        // The turned photo is 400×300: its quarter is 200×150 (150×200 before the turn) and, turned
        // clockwise, holds the finger drawn at the top right.
        assertEquals(200f, out.width.toFloat(), 4f)
        assertEquals(150f, out.height.toFloat(), 4f)
        val px = IntArray(out.width * out.height).also { out.getPixels(it, 0, out.width, 0, 0, out.width, out.height) }
        // Finger pixels have red 70 and paper 230; the dark rings fill about half of the 11 000 px
        // ellipse, well over an eighth of the 30 000 px crop, so this only passes if the finger
        // was kept.
        assertTrue(px.count { Color.red(it) < 120 } > px.size / 8)
    }

    @Test
    fun signaturePhotoFromTheGalleryIsSavedTransparentAndInTheChosenInk() {
        val main = startMain().get()
        main.findViewById<View>(R.id.sign)!!.performClick()
        dialogTitled("Añadir firma").choose("Elegir foto de la Galería")
        main.answer(Uri.fromFile(signedPaper()))
        val screen = cropToSignature(main.opened(CropActivity::class.java).get())
        val sig = screen.get()
        val root = sig.window.decorView
        val save = save(sig)
        val preview = root.all(ImageView::class.java).first()
        waitFor { save.isEnabled }
        // The first pass uses another ink, so the equality below shows that "Azul" changed it.
        assertNotEquals(blue, inkColour((preview.drawable as BitmapDrawable).bitmap))
        sig.tap("Azul")
        // Picking an ink reruns the analysis, and saving stays off until it ends.
        assertFalse(save.isEnabled)
        waitFor { save.isEnabled }
        assertEquals(blue, inkColour((preview.drawable as BitmapDrawable).bitmap))

        save.performClick()
        waitFor { sig.isFinishing }
        val item = Store.all(ctx).single()
        assertEquals(Kind.FIRMA, item.kind)
        assertEquals("Mi firma", item.name)
        val png = Store.load(ctx, item)!!
        assertEquals(blue, inkColour(png))
        // The four corners are paper, which the saved signature must leave fully transparent.
        for ((x, y) in listOf(0 to 0, png.width - 1 to 0, 0 to png.height - 1, png.width - 1 to png.height - 1)) {
            assertEquals(0, Color.alpha(png.getPixel(x, y)))
        }
        // Leaving for good deletes the crop's photo.
        val path = sig.intent.getStringExtra("path")!!
        screen.destroy()
        assertFalse(File(path).exists())
    }

    @Test
    fun signaturePhotoFromTheCameraAppIsCroppedAndDeletedWithTheCropScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val start = startMain()
        start.get().findViewById<View>(R.id.sign)!!.performClick()
        dialogTitled("Añadir firma").choose("Hacer foto a mi firma en papel")
        // The phone turns while the camera app is open: the main screen is made again.
        start.get().camera(BitmapFactory.decodeFile(signedPaper().path)) { start.recreate().get() }
        val main = start.get()
        val crop = main.opened(CropActivity::class.java)
        val sig = cropToSignature(crop.get()).get()
        waitFor { save(sig).isEnabled }   // the stroke was found
        // Counts the files in the scan folder, where the camera's photo is kept while the crop
        // screen lives.
        val photos = { Temp.scanDir(ctx).list()!!.size }
        assertEquals(1, photos())
        // Destroying the crop screen, not the signature screen, is what removes the photo here.
        crop.pause().stop().destroy()
        assertEquals(0, photos())
    }

    @Test
    fun blankPageSavesNothingAndAMissingPhotoCloses() {
        val blank = picture(600, 200) { _, _ -> Color.rgb(240, 238, 230) }
        val sig = Robolectric.buildActivity(SignaturePhotoActivity::class.java,
            Intent(ctx, SignaturePhotoActivity::class.java).putExtra("path", blank.path)).setup().get()
        // Analysing a page with no stroke ends in this toast and leaves saving off, so the click
        // below stores nothing and the screen stays.
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("ningún trazo") == true }
        val save = save(sig)
        assertFalse(save.isEnabled)
        save.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(Store.all(ctx).isEmpty())
        assertFalse(sig.isFinishing)

        // A path with no file behind it closes the screen at once, with a toast asking to take the
        // photo again.
        val gone = Robolectric.buildActivity(SignaturePhotoActivity::class.java,
            Intent(ctx, SignaturePhotoActivity::class.java).putExtra("path", File(ctx.cacheDir, "nada.jpg").path))
            .setup().get()
        assertTrue(gone.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("vuelve a hacerla"))
    }

    /** A dark wavy stroke across the middle of a 600×400 sheet of paper. */
    private fun signedPaper() = picture(600, 400) { x, y ->
        val ink = x in 150..450 && kotlin.math.abs(y - (200 + 30 * sin(x / 20.0))) < 3
        if (ink) Color.rgb(30, 30, 40) else Color.rgb(240, 238, 230)
    }

    /** A PNG the test makes, painted pixel by pixel. */
    private fun picture(w: Int, h: Int, colour: (Int, Int) -> Int): File {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (y in 0 until h) for (x in 0 until w) b.setPixel(x, y, colour(x, y))
        // nanoTime keeps the names apart when one test paints several pictures.
        val f = File(ctx.filesDir, "photo_${System.nanoTime()}.png")
        // PNG at quality 100 keeps every painted colour exactly, so the checks can compare
        // colours.
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }

    /** "Usar recorte" on the signature's crop, once its photo is in: the signature photo screen it opens. */
    private fun cropToSignature(crop: CropActivity): ActivityController<SignaturePhotoActivity> {
        waitFor { crop.window.decorView.all(CropView::class.java).single().cropped() != null }
        crop.tap("Usar recorte")
        return crop.opened(SignaturePhotoActivity::class.java)
    }

    /**
     * While analysing, the same button reads "Analizando…", so either text finds it.
     */
    private fun save(sig: SignaturePhotoActivity) = sig.window.decorView.all(MaterialButton::class.java)
        .first { it.text == "Guardar firma" || it.text == "Analizando…" }

    /** The frame's corners as drawn: the box of the handles' solid colour, less their 14 dp radius. */
    private fun frameOnScreen(v: CropView): RectF {
        // Takes the bounding box of pixels exactly in the handle colour; the handles are discs of
        // 14 dp radius on the corners, so moving each side inward by that radius gives the
        // corners, 28 px at density 2.
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        val box = RectF(Float.MAX_VALUE, Float.MAX_VALUE, -1f, -1f)
        for (y in 0 until b.height) for (x in 0 until b.width) if (b.getPixel(x, y) == Color.parseColor("#2EC4B6")) {
            box.union(x.toFloat(), y.toFloat())
        }
        val r = 14f * v.resources.displayMetrics.density
        return RectF(box.left + r, box.top + r, box.right - r, box.bottom - r)
    }

    /** Drags a corner handle (top-left or bottom-right) by (dx, dy) with the finger. */
    private fun drag(v: CropView, topLeft: Boolean, dx: Float, dy: Float) {
        val f = frameOnScreen(v)
        val x = if (topLeft) f.left else f.right; val y = if (topLeft) f.top else f.bottom
        val t = SystemClock.uptimeMillis()
        // dxy is 0 for the press and 1 after it: the finger goes down on the corner, then moves
        // and lifts at the corner plus (dx, dy), all with one timestamp.
        for ((action, dxy) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)) {
            val e = MotionEvent.obtain(t, t, action, x + dx * dxy, y + dy * dxy, 0)
            v.dispatchTouchEvent(e); e.recycle()
        }
    }

    /** Colour of the fully opaque pixels (the stroke's core). */
    private fun inkColour(b: Bitmap): Int {
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        // The most frequent colour among pixels with alpha 255, so antialiased edges do not count;
        // a bitmap with no opaque pixel makes maxBy throw.
        return px.filter { Color.alpha(it) == 255 }.groupingBy { it }.eachCount().maxBy { it.value }.key
    }
}
