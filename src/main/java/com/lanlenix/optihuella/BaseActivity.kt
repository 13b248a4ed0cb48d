package com.lanlenix.optihuella

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Base for every screen. It applies FLAG_SECURE according to the user's setting,
 * disables screenshots in recents, and covers the whole screen with an opaque view
 * while the app-wide lock is engaged.
 * Subclasses get [onLocked]/[onUnlocked] callbacks; the lock/unlock bookkeeping
 * and the cover live here once.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * The cover is built once and reused. Being clickable and focusable, it catches touches and
     * focus so nothing reaches the content beneath it while the lock is on.
     */
    private val cover: View by lazy {
        View(this).apply {
            setBackgroundColor(getColor(R.color.bg))
            isClickable = true   // swallow touches while locked
            isFocusable = true
        }
    }

    /**
     * Both callbacks are kept in properties so onPause removes the same instances that onResume
     * registered.
     */
    private val onUnlock = {
        (cover.parent as? ViewGroup)?.removeView(cover)
        onUnlocked()
    }
    private val onLock = {
        showCover()
        onLocked()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applySecure()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            @Suppress("DEPRECATION")
            setRecentsScreenshotEnabled(false)
        }
    }

    /**
     * This is public so a screen can apply it again after the secure setting changes.
     */
    fun applySecure() {
        if (Prefs.secure(this)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private fun showCover() {
        // addView throws if the view already has a parent, so the cover is only added once.
        if (cover.parent == null) {
            (window.decorView as ViewGroup)
                .addView(cover, ViewGroup.LayoutParams(-1, -1))
        }
    }

    override fun onResume() {
        super.onResume()
        // Callbacks are registered in onResume and removed in onPause, so only the foreground
        // screen reacts to lock changes.
        Lock.onLock(onLock)
        Lock.onUnlock(onUnlock)
        // Keep the content covered until the lock is released.
        if (!Lock.isUnlocked) showCover()
        Lock.check(this)
    }

    override fun onPause() {
        super.onPause()
        Lock.removeUnlock(onUnlock)
        Lock.removeLock(onLock)
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /** Shows the dialog and, in secure mode, sets FLAG_SECURE on its own window,
     *  which the activity's window flags do not reach. */
    fun AlertDialog.Builder.showSecure(): AlertDialog =
        show().apply {
            if (Prefs.secure(this@BaseActivity)) window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

    @JvmName("showSecureBuilder")
    fun showSecure(builder: AlertDialog.Builder): AlertDialog = builder.showSecure()

    /** Called when the lock engages and the screen goes behind the opaque cover. */
    open fun onLocked() {}

    /** Called when the lock is released and the cover is removed. */
    open fun onUnlocked() {}
}
