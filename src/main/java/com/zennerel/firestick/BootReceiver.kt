package com.zennerel.firestick

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.zennerel.firestick.ui.LoginActivity
import com.zennerel.firestick.ui.PlayerActivity

/**
 * ZenneRel Digital Signage - Boot Receiver
 *
 * Automatically launches the Player (or Login) screen when the Fire Stick's OS boots completely.
 * Supports locked device boot hooks on modern Android versions and custom quickboot power hooks.
 */
class BootReceiver : BroadcastReceiver() {
    /**
     * Only the boot, locked-boot, package-replaced and quickboot actions launch a screen; any
     * other action is just logged.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.i("BootReceiver", "Received intent action: $action")

        if (action == Intent.ACTION_BOOT_COMPLETED ||
            action == Intent.ACTION_LOCKED_BOOT_COMPLETED ||
            action == Intent.ACTION_MY_PACKAGE_REPLACED ||
            action == "android.intent.action.QUICKBOOT_POWERON" ||
            action == "com.htc.intent.action.QUICKBOOT_POWERON") {

            // Login state decides the destination: Player with a non-blank token, otherwise Login.
            val store = TokenStore(context)
            val destinationActivity = if (store.isLoggedIn) {
                PlayerActivity::class.java
            } else {
                LoginActivity::class.java
            }

            val launchIntent = Intent(context, destinationActivity).apply {
                // Needed because a receiver's context is not an Activity and has no task to start
                // into.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // With CLEAR_TOP, an existing instance on top receives the intent instead of being
                // recreated.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }

            context.startActivity(launchIntent)
        }
    }
}
