/*
 * Shows the given error's localized message as a toast on the stored activity each time it is run.
 */
package net.lorlafen.mobile.fragment

import androidx.fragment.app.FragmentActivity
import net.lorlafen.mobile.chat.DeviceUtil

internal class ErrorToastRunnable(private val activity: FragmentActivity, private val error: Throwable) :
    Runnable {
    override fun run() {
        DeviceUtil.showToast(this.error.localizedMessage, activity)
    }

}
