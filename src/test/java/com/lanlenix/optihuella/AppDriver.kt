/*
 * Helpers that let Robolectric tests act as the user and as the host system. They find views by
 * their text, tap buttons, dialog rows and menu entries, and answer the app's outgoing picker and
 * camera requests in place of the host apps. The app works on background threads, so every helper
 * that waits goes through waitFor, which idles the main looper and polls until a condition holds
 * or 60 seconds pass. Started intents are read from Robolectric's queues, which are consumed as
 * they are read, so helpers must be called in the order the app makes its requests.
 */
package com.lanlenix.optihuella

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

// How the tests drive the app: the phone, its dialogs and menus, as a user sees them.

fun <T : View> View.all(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

/**
 * all() walks the tree depth-first, a view before its children and the children in index order, so
 * withText returns the first TextView in that order whose text equals [text] exactly; first()
 * throws if none matches, so a missing label fails the test at once.
 */
fun View.withText(text: String): TextView = all(TextView::class.java).first { it.text.toString() == text }

/** Taps the button of this screen that reads [text]. */
fun Activity.tap(text: String) = window.decorView.withText(text).performClick()

/**
 * setup() creates, starts, resumes and shows a fresh MainActivity; callers keep the controller
 * when they must pause, recreate or restore it.
 */
fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup()

/** The screen the app started, which must be [screen]; its requests to the host, in the same queue, are passed over. */
fun Activity.started(screen: Class<out Activity>): Intent {
    // Each poll takes one intent off the started queue; intents with no component, the requests to
    // the host, are dropped, and the first explicit one ends the wait before the assertion checks
    // its class.
    var next: Intent? = null
    waitFor(screen.simpleName) { next = shadowOf(this).nextStartedActivity; next?.component != null }
    assertEquals(screen.name, next!!.component!!.className)
    return next!!
}

/** The host opens the screen this one started, from the app's own intent. */
fun <T : Activity> Activity.opened(screen: Class<T>): ActivityController<T> =
    Robolectric.buildActivity(screen, started(screen)).setup()

/** The host's picker answers the app's request with [uri]; returns the request. */
fun Activity.answer(uri: Uri): Intent {
    // Takes the oldest pending request for result, so it must follow right after the app asks; the
    // reply is RESULT_OK with the uri as data.
    val req = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    return req.intent
}

/**
 * The host's camera app writes [photo] (none: an empty file) to the EXTRA_OUTPUT uri it was given, then answers [result]
 * to the screen that [meanwhile] gives: this one, or the one made again while the camera app was open.
 */
fun Activity.camera(photo: Bitmap?, result: Int = Activity.RESULT_OK, meanwhile: () -> Activity = { this }) {
    // With a null [photo] the output stream is opened and closed, so the file exists but is empty.
    // The result carries no data intent, so the app can only read the photo from the uri it gave.
    val req = shadowOf(this).nextStartedActivityForResult
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.action)
    val out = req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    contentResolver.openOutputStream(out)!!.use { photo?.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    shadowOf(meanwhile()).callOnActivityResult(req.requestCode, result, null)
}

/**
 * Takes the latest dialog without waiting; dialogTitled is for dialogs that a background thread
 * puts up.
 */
fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** The showing dialog whose title starts with [prefix], once the app's threads have put it up. */
fun dialogTitled(prefix: String): AlertDialog {
    // Only the latest dialog is considered, and it counts only while showing with a matching
    // title; an older dialog still on screen never matches.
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
/**
 * Idling after the click runs whatever the click posted before the test goes on; button and both
 * choose overloads do the same.
 */
fun AlertDialog.press(which: Int) { getButton(which).performClick(); ShadowLooper.idleMainLooper() }
fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
/**
 * Searches positive, negative and neutral buttons in that order for the first whose label equals
 * [text].
 */
fun AlertDialog.button(text: String) = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
    .map { getButton(it) }.first { it.text.toString() == text }.performClick().also { ShadowLooper.idleMainLooper() }

/** Taps the row of a list dialog that reads [text]. */
fun AlertDialog.choose(text: String) = choose((0 until listView.adapter.count).first { listView.adapter.getItem(it).toString() == text })

/** Taps row [row] of a list dialog. */
fun AlertDialog.choose(row: Int) { listView.performItemClick(null, row, row.toLong()); ShadowLooper.idleMainLooper() }

/** Opens the main screen's ⋮ menu and taps the entry that reads [text]. */
fun MainActivity.menu(text: String) {
    // The click makes the app build its popup; the item is handed straight to the popup's click
    // listener, since Robolectric draws no menu to tap.
    findViewById<View>(R.id.menu)!!.performClick()
    val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
    val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title.toString() == text }
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item); ShadowLooper.idleMainLooper()
}

/** Taps the saved item named [name] on the main screen; its options. */
fun MainActivity.options(name: String): AlertDialog {
    // Advances the main looper 50 ms and runs what became due; only rows already laid out as
    // children are searched, so the item must be on screen.
    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
    val list = findViewById<RecyclerView>(R.id.list)!!
    (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.title)!!.text == name }.performClick()
    return dialogTitled(name)
}

/** Lets the app's background threads finish and post back to the main thread, until [done] holds. */
fun waitFor(what: String = "la app", done: () -> Boolean) {
    // Polls every 20 ms, idling the main looper each time so results posted from background
    // threads arrive; after 60 s it fails naming [what] and the last toast's text.
    val end = System.currentTimeMillis() + 60_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "sin $what; último aviso: ${ShadowToast.getTextOfLatestToast()}" }
        ShadowLooper.idleMainLooper(); Thread.sleep(20)
    }
}
