/*
 * Drives the document scanner from the main screen: each page photo comes from the host camera
 * app, its corners are dragged onto the sheet in QuadView, a filter is chosen, and "Crear PDF"
 * writes the straightened pages to Temp.doc and opens the signing screen. tablePhoto draws a grey
 * sheet with four dark marks in perspective on a dark table, so after straightening the marks must
 * sit at MARKS on every page. DocBuilder.warp and DocBuilder.filter are also checked alone on
 * small bitmaps with known answers. Page photos live in Temp.scanDir and must go when a page is
 * dropped or the screen is destroyed.
 */
package com.lanlenix.optihuella

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Granted before each test, so the scanner can open the camera app without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /** "Firmar documento" → "Escanear un documento en papel con la cámara" on the main screen. */
    private fun scanner(): ActivityController<ScanActivity> {
        val main = startMain().get()
        main.findViewById<View>(R.id.stampPdf)!!.performClick()
        dialogTitled("Firmar documento").choose("Escanear un documento en papel con la cámara")
        return main.opened(ScanActivity::class.java)
    }

    /** "Fotografiar página", answered by the host's camera app. */
    private fun ScanActivity.shoot(photo: Bitmap?, result: Int = Activity.RESULT_OK) {
        tap("Fotografiar página"); camera(photo, result)
    }

    @Test
    fun twoPhotographedPagesBecomeAStraightenedDocumentPdfThatOpensForSigning() {
        val c = scanner()
        val a = c.get()
        // Corners in the order top-left, top-right, bottom-right, bottom-left, as fractions of
        // width and height.
        val sheets = listOf(
            floatArrayOf(.20f, .15f, .85f, .10f, .90f, .90f, .12f, .85f),
            floatArrayOf(.10f, .20f, .80f, .12f, .92f, .80f, .15f, .92f),
        )
        for ((n, corners) in sheets.withIndex()) {
            val photo = tablePhoto(corners)
            a.shoot(photo)
            // The page count changes only once the photo has been read, which may come after shoot
            // returns.
            waitFor { text(a).startsWith("Páginas: ${n + 1}") }
            // Each starting corner (5 % inside the picture) is dragged onto the sheet's corner.
            val v = a.window.decorView.all(QuadView::class.java).single()
            val start = floatArrayOf(.05f, .05f, .95f, .05f, .95f, .95f, .05f, .95f)
            // Entries i*2 and i*2+1 are corner i's x and y, in the same order for the start and
            // the target.
            for (i in 0..3) drag(v, photo, start[i * 2], start[i * 2 + 1], corners[i * 2], corners[i * 2 + 1])
        }
        a.tap("Filtro: Original")
        dialogTitled("Filtro del documento").choose("Documento")
        a.window.decorView.withText("Filtro: Documento")   // the button names the chosen filter

        a.tap("Crear PDF")
        // The signing screen, from the intent the scanner starts, shows the scanned pages (no picker answers).
        val stamp = a.opened(StampActivity::class.java).get()
        assertTrue(a.isFinishing)
        // The "1 / 2" label shows that the viewer has both pages and is on the first.
        waitFor { stamp.pages == 2 && stamp.window.decorView.all(TextView::class.java).any { it.text == "1 / 2" } }
        PDDocument.load(Temp.doc(app)).use { doc ->
            assertEquals(2, doc.numberOfPages)
            for (p in 0..1) {
                val img = PDFRenderer(doc).renderImage(p)
                // Portrait like the sheet; paper white and the four ink marks where the flat
                // sheet has them: the sheet was straightened to fill the page.
                assertTrue(img.height > img.width * 1.2)
                // These points lie between the marks; the sheet's grey 200 must come out near
                // white.
                for ((x, y) in listOf(.5f to .5f, .5f to .15f, .15f to .5f)) assertTrue(lum(img, x, y) > 235)
                for ((x, y) in MARKS) assertTrue("mark $x,$y page $p", lum(img, x, y) < 70)
            }
        }
        // Closing the screen deletes the page photos.
        c.pause().stop().destroy()
        assertTrue(Temp.scanDir(app).listFiles()!!.isEmpty())
    }

    @Test
    fun cancelledOrEmptyPhotosAddNoPageAndTheLastPageCanBeDropped() {
        val a = scanner().get()
        a.shoot(tablePhoto(floatArrayOf(.2f, .2f, .8f, .2f, .8f, .8f, .2f, .8f)))
        waitFor { text(a).startsWith("Páginas: 1") }
        // The camera app leaves an empty file when cancelled and when it saved nothing.
        a.shoot(null, Activity.RESULT_CANCELED)
        a.shoot(null)
        // Gives any stray page time to appear before the count is read.
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertTrue(text(a).startsWith("Páginas: 1"))
        assertEquals(1, Temp.scanDir(app).list()!!.size)

        // Dropping the only page deletes its photo and brings back the first hint.
        a.tap("Quitar última")
        assertTrue(text(a).startsWith("Haz una foto"))
        assertEquals(0, Temp.scanDir(app).list()!!.size)
        // No pages: no PDF and no signing screen.
        a.tap("Crear PDF")
        assertEquals("Fotografía al menos una página", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
    }

    @Test
    fun warpMapsAKnownQuadrilateralOntoTheRectangle() {
        // Trapezoid TL(100,100) TR(300,100) BR(360,180) BL(40,180): top 200, bottom 320, sides
        // 100 (3-4-5), so the rectangle is 260 x 100. White inside, red at TL, blue at BR.
        val src = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        Canvas(src).apply {
            drawColor(Color.BLACK)
            drawPath(android.graphics.Path().apply {
                moveTo(100f, 100f); lineTo(300f, 100f); lineTo(360f, 180f); lineTo(40f, 180f); close()
            }, Paint().apply { color = Color.WHITE })
            drawCircle(100f, 100f, 10f, Paint().apply { color = Color.RED })
            drawCircle(360f, 180f, 10f, Paint().apply { color = Color.BLUE })
        }
        // Coordinates become fractions: x over the width 400, y over the height 300.
        val q = floatArrayOf(100f, 100f, 300f, 100f, 360f, 180f, 40f, 180f)
            .mapIndexed { i, v -> v / if (i % 2 == 0) 400f else 300f }.toFloatArray()
        val out = DocBuilder.warp(src, q)
        // Width 260 is the mean of the top 200 and the bottom 320; height 100 is the slanted side,
        // which runs 60 across and 80 down.
        assertEquals(260, out.width)
        assertEquals(100, out.height)
        // Red at the top-left and blue at the bottom-right show the corners map in order, with no
        // flip.
        assertEquals(Color.RED, out.getPixel(1, 1))
        assertEquals(Color.BLUE, out.getPixel(258, 98))
        for (x in listOf(20, 130, 240)) for (y in listOf(20, 50, 80)) assertEquals(Color.WHITE, out.getPixel(x, y))
    }

    @Test
    fun filtersKeepTheOriginalWhitenDocumentPaperAndRaiseGreyContrast() {
        // Paper lit on the left (200) and in shadow on the right (120), an ink mark on each half.
        val src = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        Canvas(src).apply {
            drawColor(Color.rgb(200, 200, 200))
            drawRect(100f, 0f, 200f, 100f, Paint().apply { color = Color.rgb(120, 120, 120) })
            drawRect(45f, 45f, 55f, 55f, Paint().apply { color = Color.rgb(60, 60, 60) })
            drawRect(145f, 45f, 155f, 55f, Paint().apply { color = Color.rgb(35, 35, 35) })
            drawRect(0f, 90f, 10f, 100f, Paint().apply { color = Color.RED })
        }
        // The original filter returns the very same object, not a copy.
        assertTrue(DocBuilder.filter(src, DocBuilder.FILTER_ORIGINAL) === src)

        val doc = DocBuilder.filter(src, DocBuilder.FILTER_DOCUMENT)
        // Both the lit and the shaded paper must turn near white, so the filter evens out the
        // lighting.
        for (x in listOf(15, 185)) assertTrue(Color.red(doc.getPixel(x, 15)) > 240)     // paper white
        for (x in listOf(50, 150)) assertTrue(Color.red(doc.getPixel(x, 50)) < 30)      // ink dark

        val grey = DocBuilder.filter(src, DocBuilder.FILTER_GRAY)
        // lum 200 -> 228, lum 120 -> 128, red (lum 76) -> 73: grey, contrast raised around 138.
        assertEquals(Color.rgb(228, 228, 228), grey.getPixel(15, 15))
        assertEquals(Color.rgb(128, 128, 128), grey.getPixel(185, 15))
        assertEquals(Color.rgb(73, 73, 73), grey.getPixel(5, 95))
    }

    /** A light grey sheet with four ink marks, seen in perspective on a dark table. */
    private fun tablePhoto(corners: FloatArray): Bitmap {
        val w = 300; val h = 400
        // The flat sheet, 200 by 280, with marks of 30 by 36 px centred on MARKS.
        val sheet = Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888)
        Canvas(sheet).apply {
            drawColor(Color.rgb(200, 200, 200))
            val ink = Paint().apply { color = Color.rgb(50, 50, 50) }
            for ((x, y) in MARKS) drawRect(x * 200 - 15, y * 280 - 18, x * 200 + 15, y * 280 + 18, ink)
        }
        val photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val m = Matrix().apply {
            // setPolyToPoly maps the sheet's four corners onto the given corners scaled to the 300
            // by 400 photo, which gives the perspective.
            setPolyToPoly(floatArrayOf(0f, 0f, 200f, 0f, 200f, 280f, 0f, 280f), 0,
                FloatArray(8) { corners[it] * if (it % 2 == 0) w else h }, 0, 4)
        }
        Canvas(photo).apply {
            drawColor(Color.rgb(40, 36, 32))
            drawBitmap(sheet, m, Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG))
        }
        return photo
    }

    /** Drags a corner by touch from image point (x0,y0) to (x1,y1), normalized. */
    private fun drag(v: QuadView, img: Bitmap, x0: Float, y0: Float, x1: Float, y1: Float) {
        // Where QuadView draws the image: fitted inside 24 dp of padding, centred.
        val pad = 24f * v.resources.displayMetrics.density
        // s is the fit scale: a 300 by 400 image in a 1000 by 1400 view at density 1 gives
        // (1000-48)/300 ≈ 3.17 and (1400-48)/400 = 3.38, so s ≈ 3.17, and l and t centre the
        // image.
        val s = minOf((v.width - 2 * pad) / img.width, (v.height - 2 * pad) / img.height)
        val l = (v.width - img.width * s) / 2f; val t = (v.height - img.height * s) / 2f
        fun ev(action: Int, x: Float, y: Float) =
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, l + x * img.width * s, t + y * img.height * s, 0))
        ev(MotionEvent.ACTION_DOWN, x0, y0); ev(MotionEvent.ACTION_MOVE, x1, y1); ev(MotionEvent.ACTION_UP, x1, y1)
    }

    private fun lum(b: Bitmap, x: Float, y: Float) =
        Color.red(b.getPixel((x * b.width).toInt(), (y * b.height).toInt()))

    private fun text(a: Activity) =
        a.window.decorView.all(TextView::class.java).first { it.text.matches(Regex("(Páginas|Haz una foto).*")) }.text.toString()

    companion object {
        /** Ink marks on the flat sheet (normalized centres). */
        val MARKS = listOf(.15f to .15f, .85f to .15f, .85f to .85f, .15f to .85f)
    }
}
