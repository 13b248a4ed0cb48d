/*
 * Robolectric tests of the encrypted store and the profile. What reaches disk must not show the
 * picture's PNG marker or the item's text, must read back to the same values, and must fail to
 * decrypt once a byte is changed. A catalog that can't be read is expected to be rebuilt from the
 * item files, and old plain profile preferences are expected to move into the encrypted file and
 * then be cleared.
 */
package com.lanlenix.optihuella

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CryptoStoreTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * The picture is 40×30 and white, with one black pixel at (5, 7); getting it back with (6, 7)
     * still white shows the pixels are stored exactly.
     */
    private fun picture() = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE); setPixel(5, 7, Color.BLACK)
    }

    /**
     * ISO-8859-1 maps every byte to one char, so any file's bytes become a string without decoding
     * errors and ASCII markers can be searched for.
     */
    private fun File.contains(text: String) = String(readBytes(), Charsets.ISO_8859_1).contains(text)

    @Test
    fun savedItemIsEncryptedOnDiskAndReadsBack() {
        val item = Store.add(ctx, Kind.HUELLA, "Índice derecho", "Índice derecho", picture(), quality = 71)
        val files = Store.dir(ctx).listFiles()!!.filter { it.isFile }
        assertTrue(files.any { it.name == "catalog.bin" })
        files.forEach { f ->
            assertFalse(f.name, f.contains("PNG") || f.contains("Índice") || f.contains("HUELLA"))
        }
        val back = Store.all(ctx).single()
        assertEquals(item.id, back.id)
        assertEquals(71, back.quality)
        val bmp = Store.load(ctx, back)!!
        assertEquals(40, bmp.width)
        assertEquals(Color.BLACK, bmp.getPixel(5, 7))
        assertEquals(Color.WHITE, bmp.getPixel(6, 7))
    }

    @Test
    fun alteredDataDoesNotDecrypt() {
        val sealed = Crypto.encrypt("hola".toByteArray())
        assertEquals("hola", String(Crypto.decrypt(sealed)))
        // Two encryptions of the same text must differ. The last byte is then raised by one, and
        // decrypt must throw, which runCatching reports as a failure.
        assertFalse(sealed.contentEquals(Crypto.encrypt("hola".toByteArray())))
        sealed[sealed.size - 1] = (sealed[sealed.size - 1] + 1).toByte()
        assertTrue(runCatching { Crypto.decrypt(sealed) }.isFailure)
    }

    @Test
    fun unreadableCatalogIsRebuiltFromTheItemFiles() {
        val item = Store.add(ctx, Kind.FIRMA, "Mi firma", "dibujada", picture())
        // 64 bytes of value 7 replace the catalog; the item must still be found by its id and be
        // named Recuperada.
        File(Store.dir(ctx), "catalog.bin").writeBytes(ByteArray(64) { 7 })
        val back = Store.all(ctx).single()
        assertEquals(item.id, back.id)
        assertEquals("Recuperada", back.name)
        // The rebuilt catalog is written back encrypted and reads again.
        assertEquals("Recuperada", Store.all(ctx).single().name)
    }

    @Test
    fun profileSavesEncryptedAndMigratesTheOldPlainPreferences() {
        // Seeds the old plain preferences. Loading must fill in the name and the id type C.C.,
        // empty those preferences, and leave no trace of the name in the bytes of profile.bin.
        val old = ctx.getSharedPreferences("profile", Context.MODE_PRIVATE)
        old.edit().putString("name", "Ana Pérez").putString("cc", "12345678").commit()
        val migrated = Profile.load(ctx)
        assertEquals("Ana Pérez", migrated.name)
        assertEquals("C.C.", migrated.idType)
        assertTrue(old.all.isEmpty())
        val f = File(ctx.filesDir, "profile.bin")
        assertFalse(f.contains("Ana"))
        Profile.save(ctx, migrated.copy(city = "Cali"))
        assertEquals("Cali", Profile.load(ctx).city)
    }
}
