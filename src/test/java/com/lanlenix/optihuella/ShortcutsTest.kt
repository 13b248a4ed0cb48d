/*
 * Reads the shortcuts XML the way a launcher does, through the android.app.shortcuts meta-data of
 * MainActivity. It builds an Intent from each intent element's action, package and class. It then
 * checks that the four targets appear in order, that each resolves through the package manager,
 * and that each starts without finishing. The first shortcut's screen must contain exactly one
 * SignatureView.
 */
package com.lanlenix.optihuella

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class ShortcutsTest {
    @Test
    fun eachLauncherShortcutStartsItsDeclaredScreen() {
        val app = RuntimeEnvironment.getApplication()
        val pm = app.packageManager
        // As the launcher finds them: the meta-data of the launcher activity.
        val launcher = pm.getActivityInfo(ComponentName(app, MainActivity::class.java), PackageManager.GET_META_DATA)
        // getInt gives the id of the XML resource named in the meta-data.
        val xml = app.resources.getXml(launcher.metaData.getInt("android.app.shortcuts"))
        val ns = "http://schemas.android.com/apk/res/android"
        val intents = mutableListOf<Intent>()
        // Only start tags named intent are read. Their attributes are looked up in the android
        // namespace, so an attribute outside it comes back null.
        while (xml.next() != XmlPullParser.END_DOCUMENT) if (xml.eventType == XmlPullParser.START_TAG && xml.name == "intent")
            intents += Intent(xml.getAttributeValue(ns, "action"))
                .setClassName(xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"))

        val screens = listOf(SignatureActivity::class.java, CaptureActivity::class.java, ScanActivity::class.java, StampActivity::class.java)
        // Order matters: the intents must match the four screens one to one, and zip below pairs
        // them by position.
        assertEquals(screens.map { it.name }, intents.map { it.component!!.className })
        intents.forEach { assertNotNull(it.component.toString(), pm.resolveActivity(it, 0)) }

        // Each one opens its screen, as the launcher starts it.
        screens.zip(intents).forEach { (screen, intent) ->
            assertFalse(screen.simpleName, Robolectric.buildActivity(screen, intent).setup().get().isFinishing)
        }
        val draw = Robolectric.buildActivity(SignatureActivity::class.java, intents[0]).setup().get()
        assertEquals(1, draw.window.decorView.all(SignatureView::class.java).size)
    }
}
