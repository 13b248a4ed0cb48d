package com.lanlenix.optihuella

import com.lanlenix.optihuella.stubs.AndroidKeyStoreStub
import com.lanlenix.optihuella.stubs.MediaImagesProvider
import org.robolectric.Robolectric

/** The app as the tests run it: the host's stand-ins installed first, then the real start. */
class TestApp : OptiHuellaApp() {
    override fun onCreate() {
        AndroidKeyStoreStub.install()
        Robolectric.setupContentProvider(MediaImagesProvider::class.java, "media")
        super.onCreate()
    }
}
