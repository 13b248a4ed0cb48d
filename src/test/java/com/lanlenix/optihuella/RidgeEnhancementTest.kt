/*
 * Checks ridge enhancement at two levels: through ProcessActivity's "Mejorar crestas" switch on a
 * synthetic finger photo, and directly through InkPipeline.enhance and
 * RidgeEnhancer.signaturePeriod on float fields built from cosine ridges. ridges makes fields with
 * a known period and direction, and corr scores how close an output field is to the clean one.
 */
package com.lanlenix.optihuella

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class RidgeEnhancementTest {

    /** Parallel ridges of period [p] across direction [normal] (radians). */
    private fun ridges(w: Int, h: Int, p: Float, normal: Double) = FloatArray(w * h) {
        // The value is the cosine of the pixel's projection on the normal, divided by the period:
        // with normal 0 and p 10 it depends on x alone and repeats every 10 px, between -1 and 1.
        val x = it % w; val y = it / w
        cos(2 * PI * (x * cos(normal) + y * sin(normal)) / p).toFloat()
    }

    /**
     * Pearson correlation; an array holding one constant value makes the denominator 0 and the
     * result NaN.
     */
    private fun corr(a: FloatArray, b: FloatArray): Double {
        val ma = a.average(); val mb = b.average()
        var sab = 0.0; var saa = 0.0; var sbb = 0.0
        for (i in a.indices) { val da = a[i] - ma; val db = b[i] - mb; sab += da * db; saa += da * da; sbb += db * db }
        return sab / sqrt(saa * sbb)
    }

    @Test
    fun enhanceSwitchRendersTheEnhancedFieldOfAPhotoWithClearRidges() {
        val w = 360; val h = 440
        val px = IntArray(w * h) {
            val r = hypot((it % w - 180).toDouble(), (it / w - 230).toDouble())
            // Rings around (180,230) with an 11 px period, grey between 105 and 225, tinted like
            // skin.
            val g = (165 + 60 * cos(2 * PI * r / 11)).toInt()
            Color.rgb(g, (g * 0.85).toInt(), (g * 0.75).toInt())
        }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "dedo.jpg")
        file.outputStream().use { Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val intent = Intent(RuntimeEnvironment.getApplication(), ProcessActivity::class.java)
            .putExtra(ProcessActivity.EXTRA_PATH, file.path).putExtra(ProcessActivity.EXTRA_FROM_CAMERA, false)
        val a = Robolectric.buildActivity(ProcessActivity::class.java, intent).setup().get()
        val enhance = a.findViewById<MaterialSwitch>(R.id.enhance)!!
        val result = a.findViewById<ImageView>(R.id.result)!!
        val busy = a.findViewById<View>(R.id.busy)!!
        fun shown() = (result.drawable as? BitmapDrawable)?.bitmap

        waitFor("análisis") { a.findViewById<View>(R.id.save)!!.isEnabled }
        assertTrue(enhance.isEnabled)
        assertEquals("Mejorar crestas", enhance.text.toString())
        // The plain picture is taken only once busy is hidden, so it is the finished drawing.
        waitFor("dibujo") { busy.visibility == View.GONE && shown() != null }
        val plain = shown()!!
        enhance.performClick()
        // !== compares identity, so this waits for a new bitmap rather than for different pixels.
        waitFor("dibujo realzado") { busy.visibility == View.GONE && shown() !== plain }
        val enhanced = shown()!!
        assertEquals(plain.width, enhanced.width)
        assertFalse(plain.sameAs(enhanced))
    }

    @Test
    fun enhanceFindsThePeriodOfNoisyRidgesAndRejectsFlatNoise() {
        val w = 192; val h = 192
        val rnd = java.util.Random(7)
        // Fixed seed, so the noise, of standard deviation 0.7, is the same on every run.
        val noise = FloatArray(w * h) { (rnd.nextGaussian() * 0.7).toFloat() }
        val clean = ridges(w, h, 10f, 0.5)
        val noisy = FloatArray(w * h) { clean[it] + noise[it] }
        val mask = FloatArray(w * h) { 1f }

        val e = InkPipeline.enhance(FingerprintProcessor.Prepared(w, h, noisy, mask, 80))
        assertNotNull(e)
        // The period found must lie within 1 px of the drawn 10.
        assertEquals(10f, e!!.period, 1f)
        assertTrue("bloques válidos ${e.validFraction}", e.validFraction > 0.7f)
        val cIn = corr(noisy, clean); val cOut = corr(e.prepared.norm, clean)
        // Enhancement must raise the correlation with the clean ridges by more than 0.1.
        assertTrue("$cOut <= $cIn", cOut > cIn + 0.1)

        // Noise alone, with no ridges, must give null.
        assertNull(InkPipeline.enhance(FingerprintProcessor.Prepared(w, h, noise, mask, 0)))
    }

    @Test
    fun signaturePeriodMeasuresACleanSinusoidWithinItsRange() {
        val w = 160; val h = 160
        val normal = 1.1
        val f = ridges(w, h, 12f, normal)
        // The direction along the ridges, a quarter turn from their normal.
        val along = (normal - PI / 2).toFloat()
        fun period(lo: Float, hi: Float) = RidgeEnhancer.signaturePeriod(f, w, h, 80, 80, along, 80, 8, lo, hi)
        assertEquals(12f, period(5f, 25f), 0.25f)
        // Each range leaves out the true period 12, so the measure returns NaN instead of the
        // nearest bound.
        assertTrue(period(13f, 25f).isNaN())
        assertTrue(period(5f, 11f).isNaN())
    }
}
