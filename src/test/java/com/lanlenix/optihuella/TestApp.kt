/*
 * Prepares the process before OptiHuellaApp's own onCreate runs. It installs AndroidKeyStoreStub,
 * empties FileProvider's private static sCache (read by reflection), reports biometrics as
 * unavailable and registers MediaImagesProvider under the media authority. super.onCreate comes
 * last, so the app's start sees all of these.
 */
package com.lanlenix.optihuella

import android.hardware.biometrics.BiometricManager
import androidx.core.content.FileProvider
import com.lanlenix.optihuella.stubs.AndroidKeyStoreStub
import com.lanlenix.optihuella.stubs.MediaImagesProvider
import org.robolectric.Robolectric
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** The app as the tests run it: the host's stand-ins installed first, then the real start. */
class TestApp : OptiHuellaApp() {
    override fun onCreate() {
        AndroidKeyStoreStub.install()
        // FileProvider keeps its roots in a static cache, but each test has a new cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The host is a phone with no enrolled biometric (a test may give it a screen lock).
        Shadow.extract<ShadowBiometricManager>(getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        Robolectric.setupContentProvider(MediaImagesProvider::class.java, "media")
        super.onCreate()
    }
}
