/*
 * Checks the app lock and the start-up cleanup by building MainActivity under Robolectric, with
 * shadows in place of the keyguard, the biometric prompt, the clock and toasts. Before every test
 * freshProcess puts the process-wide Lock back to locked with no screens started, so each test
 * sees a cold start. A screen counts as locked when covered finds a plain view laid directly on
 * the window's decor view. The last test plants leftover files, reruns the application's onCreate
 * and waits for the migration before checking.
 */
package com.lanlenix.optihuella

import android.app.KeyguardManager
import android.view.ViewGroup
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
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LockTest {
    private val app = RuntimeEnvironment.getApplication()

    // Lock is process-wide and Robolectric keeps one process for all tests: each test starts
    // locked, with no screen counted as started.
    @Before
    fun freshProcess() {
        Lock.relock()
        // setInt with a null receiver only works on a static field, and renaming the field makes
        // getDeclaredField throw, failing every test here.
        Lock::class.java.getDeclaredField("started").apply { isAccessible = true }.setInt(null, 0)
    }

    /**
     * Content layouts sit in ViewGroups, so any direct child of the decor view that is not one is
     * read as the lock's cover.
     */
    private fun covered(a: MainActivity) = (a.window.decorView as ViewGroup)
        .let { d -> (0 until d.childCount).any { d.getChildAt(it) !is ViewGroup } }

    @Test
    fun withoutAPhoneLockTheAppOpensWithItsToast() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric's keyguard reports no secure lock by default, so the app warns once and
        // stays open.
        assertEquals("Sin huella/PIN configurado en el teléfono: la app queda sin bloqueo", ShadowToast.getTextOfLatestToast())
        assertFalse(covered(a))
        assertEquals("Bienvenido a OptiHuella", dialog().title())
    }

    @Test
    fun aScreenLockCoversUntilItOpensAgainAfter30sAwayAndACancelCloses() {
        // From here the app sees a phone with a screen lock, so it must cover the content and ask
        // through the biometric prompt.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        assertTrue(covered(c.get()))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()
        assertFalse(covered(c.get()))

        c.pause().stop()
        // 20 s away is under the 30 s limit, so returning shows the content with no new prompt;
        // the 31 s below go over it.
        ShadowSystemClock.advanceBy(20, TimeUnit.SECONDS)
        c.restart().resume()
        assertFalse(covered(c.get()))

        c.pause().stop()
        ShadowSystemClock.advanceBy(31, TimeUnit.SECONDS)
        c.restart().resume()
        ShadowLooper.idleMainLooper()
        assertTrue(covered(c.get()))
        ShadowBiometricPrompt.cancelCurrentSession()
        ShadowLooper.idleMainLooper()
        // Cancelling the prompt must close the screen rather than leave the cover up.
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun startWipesTempPhotosAndEncryptsLeftoverPlainItems() {
        // One file in each place the app keeps temporary pictures or documents; all of them must
        // be gone after start-up.
        val temps = listOf(File(app.cacheDir, "capture_1.jpg"), Temp.doc(app), File(Temp.shareDir(app), "a.png"),
            File(Temp.scanDir(app), "p.jpg"), File(Temp.fingersDir(app), "dedo.jpg"))
        temps.forEach { it.parentFile!!.mkdirs(); it.writeText("x") }
        // The test's own start may still be migrating: it sees the old files only whole.
        val png = synchronized(Store) {
            File(Store.dir(app), "index.json").writeText(
                """[{"id":"abc1234","kind":"FIRMA","name":"Vieja","detail":"","created":1}]""")
            File(Store.dir(app), "abc1234.png").apply { writeText("PNG de antes") }
        }

        app.onCreate()
        waitFor("migrated") { !png.exists() }
        temps.forEach { assertFalse(it.path, it.exists()) }
        assertFalse(File(Store.dir(app), "index.json").exists())
        val item = Store.all(app).single()
        assertEquals("Vieja", item.name)
        assertEquals("PNG de antes", String(Store.bytes(app, item)))
        // ISO_8859_1 maps every byte to one char, so this searches the raw stored bytes for the
        // plain text.
        assertFalse(String(item.file(app).readBytes(), Charsets.ISO_8859_1).contains("antes"))
    }
}
