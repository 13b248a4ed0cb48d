package com.lanlenix.optihuella

import android.app.KeyguardManager
import android.os.Build
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

import java.lang.ref.WeakReference

/**
 * App-open fingerprint lock: system biometric sheet → finishAffinity() on error/cancel.
 * Session-scoped (cleared by process death); unlocks persist across rotation/config changes.
 */
object Lock {
    /**
     * Process-wide state. Only process death or relock() clears an unlock.
     */
    private var unlocked = false
    private val listeners = mutableSetOf<() -> Unit>()
    private val lockListeners = mutableSetOf<() -> Unit>()

    val isUnlocked: Boolean get() = unlocked

    fun onUnlock(f: () -> Unit) { listeners += f }
    fun removeUnlock(f: () -> Unit) { listeners -= f }

    /** Register a listener that is called when the lock re-engages. */
    fun onLock(f: () -> Unit) { lockListeners += f }
    fun removeLock(f: () -> Unit) { lockListeners -= f }

    internal fun succeed() {
        unlocked = true
        prompting = null
        // Listeners are called on a copy, so a callback may remove itself while the list is being
        // called.
        listeners.toList().forEach { it() }
    }

    private fun authenticators(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            /**
             * Before API 30 the platform does not accept strong biometrics combined with the
             * device credential, so older versions also allow weak biometrics.
             */
            BIOMETRIC_STRONG or DEVICE_CREDENTIAL
        else
            BIOMETRIC_STRONG or BIOMETRIC_WEAK or DEVICE_CREDENTIAL

    fun check(a: AppCompatActivity) {
        // Configuration changes routinely recreate Activities. The process session
        // remains trusted until an app-switch/timeout relock notifies listeners.
        if (isUnlocked) {
            // The unlock listeners run again so a recreated Activity gets its callback without a
            // new prompt.
            listeners.toList().forEach { it() }
            return
        }
        // Don't prompt twice for the same Activity.
        if (prompting?.get() === a) return
        val mgr = BiometricManager.from(a)
        val auth = authenticators()
        when (val canAuth = mgr.canAuthenticate(auth)) {
            BiometricManager.BIOMETRIC_SUCCESS -> Unit
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED,
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                // Without a secure device credential there is nothing to prompt with.
                val keyguard = a.getSystemService(KeyguardManager::class.java)
                // The branch is left empty on purpose: execution falls through to the prompt,
                // which offers PIN, pattern or password.
                if (keyguard != null && keyguard.isDeviceSecure) {
                    // No usable biometric, but the prompt can fall back to DEVICE_CREDENTIAL.
                } else {
                    Toast.makeText(
                        a, "Sin huella/PIN configurado en el teléfono: la app queda sin bloqueo",
                        Toast.LENGTH_LONG
                    ).show()
                    // With neither a biometric nor a secure credential, the app unlocks without
                    // any prompt.
                    succeed()
                    return
                }
            }
            else -> {
                Toast.makeText(
                    a, "No se pudo verificar la huella ahora. Inténtalo de nuevo.",
                    Toast.LENGTH_LONG
                ).show()
                // Any other status, such as a busy or unavailable sensor, closes the whole task
                // rather than leaving it unlocked.
                a.finishAffinity()
                return
            }
        }
        // Set before authenticate() so a second check() from the same Activity returns early.
        prompting = WeakReference(a)
        val prompt = BiometricPrompt(
            a,
            ContextCompat.getMainExecutor(a),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) =
                    succeed()
                override fun onAuthenticationError(code: Int, msg: CharSequence) {
                    val owner = prompting?.get()
                    prompting = null
                    // Every error, including a user cancel, closes the task. A host that is
                    // already gone is left alone.
                    if (owner != null && !owner.isDestroyed) owner.finishAffinity()
                }
            }
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("OptiHuella")
            .setSubtitle("Usa tu huella para abrir")
            .setAllowedAuthenticators(auth)
            .build()
        prompt.authenticate(info)
    }

    private var prompting: WeakReference<android.app.Activity>? = null

    // ---- Relock on app-switch ------------------------------------------------
    // When the app comes back to the foreground after more than RELOCK_MS in the
    // background, the lock re-engages. elapsedRealtime is monotonic and keeps
    // counting during deep sleep.
    private const val RELOCK_MS = 30_000L
    /**
     * Number of started Activities. Zero means the app is in the background.
     */
    private var started = 0
    private var backgroundAt = 0L

    fun register(app: android.app.Application) {
        app.registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: android.app.Activity) {
                // Only on foreground entry after the background timeout, not on a
                // config-change recreation.
                if (started == 0 && backgroundAt != 0L &&
                    android.os.SystemClock.elapsedRealtime() - backgroundAt > RELOCK_MS
                ) {
                    relock()
                }
                started++
            }
            override fun onActivityStopped(a: android.app.Activity) {
                started--
                if (started <= 0) {
                    // Clamped so stops without a matching counted start cannot push the count
                    // below zero.
                    started = 0
                    backgroundAt = android.os.SystemClock.elapsedRealtime()
                }
            }
            override fun onActivityDestroyed(a: android.app.Activity) {
                // If the prompt's host dies without a success/error callback, don't keep
                // a stale prompting reference.
                if (prompting?.get() === a) prompting = null
            }
            override fun onActivityCreated(a: android.app.Activity, b: android.os.Bundle?) {}
            override fun onActivityResumed(a: android.app.Activity) {}
            override fun onActivityPaused(a: android.app.Activity) {}
            override fun onActivitySaveInstanceState(a: android.app.Activity, out: android.os.Bundle) {}
        })
    }

    /** Drop the session; called when the app returns from background. */
    fun relock() {
        // Lock listeners fire only on the change from unlocked to locked.
        if (!unlocked) return
        unlocked = false
        lockListeners.toList().forEach { it() }
    }
}
