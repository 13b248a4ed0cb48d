package com.lanlenix.optihuella

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherOpensWithItsViewsAndTheEmptyText() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val empty = a.findViewById<TextView>(R.id.empty)!!
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals("OptiHuella", a.findViewById<TextView>(R.id.brand)!!.text.toString())
    }
}
