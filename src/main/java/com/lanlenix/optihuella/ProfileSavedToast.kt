/*
 * Shows a fixed saved-data toast and ignores the saved profile.
 */
package com.lanlenix.optihuella

internal class ProfileSavedToast(private val activity: StampActivity) : (Profile) -> Unit {

    override fun invoke(saved: Profile) {
            activity.toast("Datos guardados")

    }
}
