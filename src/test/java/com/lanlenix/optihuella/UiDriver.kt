package com.lanlenix.optihuella

import android.hardware.biometrics.BiometricManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The phone as the tests run it: no biometric enrolled and no screen lock, so the app opens by itself. */
fun noLock() = Shadow.extract<ShadowBiometricManager>(
    RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)

fun startMain() = Robolectric.buildActivity(MainActivity::class.java).also { noLock() }.setup()

/** Runs the main looper while the app's worker threads finish, until [cond] holds. */
fun waitUntil(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "sin $what" }
        ShadowLooper.idleMainLooper(); Thread.sleep(20)
    }
}

fun dialogTitled(prefix: String): AlertDialog {
    var d: AlertDialog? = null
    waitUntil("diálogo \"$prefix\"") {
        d = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf {
            it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.startsWith(prefix) == true
        }
        d != null
    }
    return d!!
}

fun AlertDialog.rows() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }
fun AlertDialog.choose(row: String) = listView.performItemClick(null, rows().indexOf(row).also { check(it >= 0) { row } }, 0)
fun AlertDialog.press(which: Int) { getButton(which).performClick(); ShadowLooper.idleMainLooper() }
