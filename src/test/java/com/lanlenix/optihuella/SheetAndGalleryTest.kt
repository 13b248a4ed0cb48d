/*
 * Adds prints straight through Store.add so each test starts from a known collection, drives the
 * main screen's menu and item options, and then reads back what the app wrote to the share
 * directory, to the store and through the content resolver. The screen is opened with startMain
 * and steered with dialog(), choose and press. Because the work ends in a new dialog title, a
 * toast or a store change rather than a return value, waitFor holds the test until one appears.
 * The sheet test renders the PDF with PDFBox and counts dark pixels inside boxes taken from
 * TenPrintLayout, so its checks use the same coordinates the sheet was drawn with.
 */
package com.lanlenix.optihuella

import android.content.Context
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Environment
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The ten-print sheet (menu) and the Gallery copies (item options), both through the host's stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SheetAndGalleryTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /** A fingerprint saved as ProcessActivity saves it: black ink on transparent, the finger as its detail. */
    private fun print(finger: String, quality: Int, ring: Boolean = false) = Store.add(
        ctx, Kind.HUELLA, "Huella $finger", finger,
        Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).apply {
            // Paint's default is an opaque black fill, so without ring the oval is solid ink. With
            // ring, a 12-pixel stroke leaves the middle transparent, which is how the sheet test
            // tells the two thumb prints apart.
            Canvas(this).drawOval(10f, 10f, 110f, 150f, Paint().apply {
                if (ring) { style = Paint.Style.STROKE; strokeWidth = 12f }
            })
        },
        quality,
    )

    @Test
    fun tenPrintSheetPutsTheBestPrintOfEachFingerOnOneA4PageWithMyData() {
        Profile.save(ctx, Profile("Ana Pérez", "12345678", "Cali", "Cali", "C.C."))
        print("Pulgar derecho", 40, ring = true)
        print("Pulgar derecho", 80)
        print("Índice izquierdo", 60)
        startMain().get().menu("Ficha de huellas en PDF (10 dedos)")
        // Two prints share Pulgar derecho, so the title counts distinct fingers: 2 of 10, not 3.
        assertEquals("Ficha de huellas (2 de 10 dedos)", dialog().title())
        dialog().choose("A4")
        assertEquals("¿Incluir tus datos?", dialog().title())
        dialog().press(BUTTON_POSITIVE)
        // The sheet is produced asynchronously, so the test polls until the ready dialog replaces
        // the question dialogs.
        waitFor("la ficha") { dialog().title() == "Archivo listo" }
        assertTrue(dialog().message(), dialog().message().startsWith("Ficha con 2 de 10 dedos."))

        // single() also asserts that exactly one sheet file was written.
        val pdf = Temp.shareDir(ctx).listFiles()!!.single { it.name.startsWith("ficha_huellas_") }
        // PdfBox-Android needs its resource loader initialised before it loads or renders a
        // document.
        PDFBoxResourceLoader.init(ctx)
        PDDocument.load(pdf).use { doc ->
            assertEquals(1, doc.numberOfPages)
            // 595 points is the A4 width (210 mm at 72 points per inch), checked to within one
            // point.
            assertEquals(595f, doc.getPage(0).mediaBox.width, 1f)
            val page = PDFRenderer(doc).renderImage(0)   // one pixel per point
            // Counts the pixels in a box whose green channel is below 128; black ink on the white
            // rendered page falls below and white does not. A fully inked 20 by 20 box gives 400.
            fun inked(b: TenPrintLayout.Box) = (b.y.toInt() until b.bottom.toInt()).sumOf { y ->
                (b.x.toInt() until b.right.toInt()).count { x -> Color.green(page.getPixel(x, y)) < 128 }
            }
            // A 20-point square centred on the slot's ink area lies inside the oval of either
            // print, so only a filled print inks all of it.
            fun middle(s: TenPrintLayout.Slot) = TenPrintLayout.Box(s.inkArea.cx - 10f, s.inkArea.cy - 10f, 20f, 20f)
            // Rebuilds the layout from the saved profile, so slot and text positions match those
            // the sheet was drawn with.
            val layout = TenPrintLayout.build(TenPrintLayout.PageSize.A4, TenPrintSheet.personFrom(Profile.load(ctx)))
            // The better thumb print is the filled one; the ring would leave the middle blank.
            assertEquals(400, inked(middle(layout.slots.single { it.number == 1 })))
            // With 2 as the right index, 6 the left thumb and 10 the left little finger, slot 7
            // holds the left index print. Slot 2 has no print and must stay blank.
            assertEquals(400, inked(middle(layout.slots.single { it.number == 7 })))
            assertEquals(0, inked(layout.slots.single { it.number == 2 }.inkArea))
            val name = layout.texts.single { it.text == "Ana Pérez" }
            // The box covers the first 40 points of the name, from 7 to 1 points above its
            // baseline. More than 10 dark pixels there shows the profile data was printed after
            // the yes answer.
            assertTrue(inked(TenPrintLayout.Box(name.x, name.baseline - 7f, 40f, 6f)) > 10)
        }
    }

    @Test
    fun withoutFingerTaggedPrintsTheSheetExplainsInsteadOfCreatingAFile() {
        // The finger detail here is not a finger name, and the second item is a FIRMA. The test
        // expects neither to count as a finger print.
        print("Revisa si es huella o firma", 50)
        Store.add(ctx, Kind.FIRMA, "Mi firma", "Pulgar derecho", Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888))
        startMain().get().menu("Ficha de huellas en PDF (10 dedos)")
        assertEquals("Ficha de huellas", dialog().title())
        assertTrue(dialog().message().startsWith("Aún no tienes huellas guardadas con su dedo."))
        // isNullOrEmpty covers both a share directory that does not exist (listFiles gives null)
        // and one left empty.
        assertTrue(Temp.shareDir(ctx).listFiles().isNullOrEmpty())
    }

    @Test
    fun fingerNamesFindTheirSlotWhateverTheAccentsCaseAndSpacing() {
        assertEquals(2, TenPrintLayout.slotNumber("  INDICE   derecho"))
        assertEquals(10, TenPrintLayout.slotNumber("Menique\tizquierdo"))
        assertEquals(6, TenPrintLayout.slotNumber("pulgar IZQUIERDO "))
        // The message argument names the failing entry when one of the capture screen's finger
        // names has no slot.
        ProcessActivity.FINGERS.forEach { assertNotNull(it, TenPrintLayout.slotNumber(it)) }
        // A finger without its side, the non-finger hint and a name with extra text all give null,
        // so the whole normalised name must match.
        listOf("", "Pulgar", "Índice", "Revisa si es huella o firma", "Pulgar derecho 2").forEach {
            assertNull(it, TenPrintLayout.slotNumber(it))
        }
    }

    @Test
    fun galleryCopiesAreReadableRecordedOnTheItemAndDeletedWithIt() {
        print("Pulgar derecho", 70)
        val a = startMain().get()
        // Choosing both formats first shows a confirmation dialog, and the files are written only
        // after it is accepted.
        a.options("Huella Pulgar derecho").choose("Guardar copia en Galería")
        dialog().choose("Las dos (recomendado)")
        assertEquals("Antes de guardar", dialog().title())
        dialog().press(BUTTON_POSITIVE)
        val saved = "Guardada en Galería › Imágenes › OptiHuella"
        // The wait ends on either toast, so a failed save stops the wait at once and the next
        // assertion reports it.
        waitFor("las copias") { ShadowToast.getTextOfLatestToast().let { it == saved || it == "No se pudo guardar" } }
        assertEquals(saved, ShadowToast.getTextOfLatestToast())

        // The item records its copies as content URI strings; the destructuring below treats the
        // first as the PNG and the second as the JPEG.
        val uris = Store.all(ctx).single().gallery.map(Uri::parse)
        assertEquals(2, uris.size)
        val (png, jpg) = uris.map { u -> ctx.contentResolver.openInputStream(u)!!.use { BitmapFactory.decodeStream(it) }!! }
        assertEquals(120, png.width)
        // The PNG keeps alpha, so the corner outside the oval stays transparent. The JPEG has no
        // alpha, so its corner is near white, and it is wider than the 120-pixel print.
        assertEquals(Color.TRANSPARENT, png.getPixel(0, 0))
        assertTrue(jpg.width > 120 && Color.red(jpg.getPixel(0, 0)) > 240 && Color.blue(jpg.getPixel(0, 0)) > 240)

        a.options("Huella Pulgar derecho").choose("Eliminar")
        // The delete confirmation counts the two gallery copies, because deleting the item removes
        // them as well.
        assertTrue(dialog().message().contains("las 2 copias"))
        dialog().press(BUTTON_POSITIVE)
        waitFor("el borrado") { Store.all(ctx).isEmpty() }
        // Once its row is gone, opening a copy must throw FileNotFoundException; runCatching
        // catches the exception so the assertion can check its type.
        uris.forEach { u ->
            assertTrue(runCatching { ctx.contentResolver.openInputStream(u) }.exceptionOrNull() is FileNotFoundException)
        }
        // Checks that the album folder on external storage itself is empty, not only that the rows
        // are gone.
        assertEquals(0, File(Environment.getExternalStorageDirectory(), "Pictures/OptiHuella").list()!!.size)
    }
}
