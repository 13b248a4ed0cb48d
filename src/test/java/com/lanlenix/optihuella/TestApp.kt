package com.lanlenix.optihuella

import com.lanlenix.optihuella.stubs.AndroidKeyStoreStub

/** The app as the tests run it: the host's stand-ins installed first, then the real start. */
class TestApp : OptiHuellaApp() {
    override fun onCreate() {
        AndroidKeyStoreStub.install()
        super.onCreate()
    }
}
