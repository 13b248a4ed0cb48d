package com.lanlenix.optihuella

import androidx.core.content.FileProvider
import com.lanlenix.optihuella.stubs.AndroidKeyStoreStub

/** The app as the tests run it: the host's stand-ins installed first, then the real start. */
class TestApp : OptiHuellaApp() {
    override fun onCreate() {
        AndroidKeyStoreStub.install()
        // FileProvider keeps its roots in a static cache, but each test has a new cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        super.onCreate()
    }
}
