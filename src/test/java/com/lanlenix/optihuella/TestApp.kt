package com.lanlenix.optihuella

import androidx.core.content.FileProvider
import com.lanlenix.optihuella.stubs.AndroidKeyStoreStub

/** The app as the tests run it: the host's stand-ins installed first, then the real start. */
class TestApp : OptiHuellaApp() {
    override fun onCreate() {
        AndroidKeyStoreStub.install()
        // Each test gets a new data directory but keeps static state: drop FileProvider's roots of the last one.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        super.onCreate()
    }
}
