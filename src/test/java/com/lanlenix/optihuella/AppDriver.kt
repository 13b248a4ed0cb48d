package com.lanlenix.optihuella

import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

// How the tests drive the app: the phone, its dialogs and menus, as a user sees them.

fun <T : View> View.all(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

fun View.withText(text: String): TextView = all(TextView::class.java).first { it.text.toString() == text }

fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup()

fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** The showing dialog whose title starts with [prefix], once the app's threads have put it up. */
fun dialogTitled(prefix: String): AlertDialog {
    var d: AlertDialog? = null
    waitFor("diálogo \"$prefix\"") {
        d = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf {
            it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.startsWith(prefix) == true
        }
        d != null
    }
    return d!!
}

fun AlertDialog.rows() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }
fun AlertDialog.press(which: Int) { getButton(which).performClick(); ShadowLooper.idleMainLooper() }
fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
fun AlertDialog.button(text: String) = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
    .map { getButton(it) }.first { it.text.toString() == text }.performClick().also { ShadowLooper.idleMainLooper() }

/** Taps the row of a list dialog that reads [text]. */
fun AlertDialog.choose(text: String) {
    val i = (0 until listView.adapter.count).first { listView.adapter.getItem(it).toString() == text }
    listView.performItemClick(null, i, i.toLong()); ShadowLooper.idleMainLooper()
}

/** Opens the main screen's ⋮ menu and taps the entry that reads [text]. */
fun MainActivity.menu(text: String) {
    findViewById<View>(R.id.menu)!!.performClick()
    val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
    val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title.toString() == text }
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item); ShadowLooper.idleMainLooper()
}

/** Lets the app's background threads finish and post back to the main thread, until [done] holds. */
fun waitFor(what: String = "la app", done: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "sin $what; último aviso: ${ShadowToast.getTextOfLatestToast()}" }
        ShadowLooper.idleMainLooper(); Thread.sleep(20)
    }
}
