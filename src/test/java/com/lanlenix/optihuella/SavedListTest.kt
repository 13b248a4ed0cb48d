/*
 * Checks the saved list on the main screen: two items added straight through Store appear after a
 * pause and resume, newest first, each as a name line and a detail block beside a thumbnail. The
 * empty text shows with no items and hides once anything is saved.
 */
package com.lanlenix.optihuella

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SavedListTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun savedItemsShowWithThumbnailAndTheirLinesAndTheEmptyTextOnlyWithNone() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val empty = c.get().findViewById<TextView>(R.id.empty)!!
        assertEquals(View.VISIBLE, empty.visibility)

        val ink = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        Store.add(app, Kind.HUELLA, "Índice derecho", "Índice derecho", ink, quality = 71, pattern = "Presilla derecha")
        // The creation times must differ for the newest-first order to be fixed.
        Thread.sleep(2)   // the list shows the newest first
        Store.add(app, Kind.FIRMA, "Mi firma", "Firma manuscrita", ink)
        // Resuming reloads the list from the store.
        c.pause().resume()
        val list = c.get().findViewById<RecyclerView>(R.id.list)!!
        waitFor("thumbnails") { list.all(ImageView::class.java).count { it.drawable != null } == 2 }

        assertEquals(View.GONE, empty.visibility)
        // Per item: the name, then the detail; the fingerprint's detail has three lines: kind,
        // name and quality, then the pattern, then the date.
        val lines = list.all(TextView::class.java).map { it.text.toString() }
        assertEquals("Mi firma", lines[0])
        assertEquals("Firma · Firma manuscrita", lines[1].lines()[0])
        assertEquals("Índice derecho", lines[2])
        val huella = Store.all(app).first { it.kind == Kind.HUELLA }
        assertEquals(listOf("Huella · Índice derecho · calidad 71", "Presilla derecha", huella.dateText()), lines[3].lines())
    }
}
