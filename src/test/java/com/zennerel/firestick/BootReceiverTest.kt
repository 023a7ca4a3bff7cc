/*
 * Checks that the receiver the manifest registers for boot broadcasts opens the link screen while
 * no token is stored, opens the player once one is, and ignores other actions.
 */
package com.zennerel.firestick

import android.content.BroadcastReceiver
import android.content.Intent
import com.zennerel.firestick.ui.LoginActivity
import com.zennerel.firestick.ui.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Hands the action to the receiver that the manifest registers for it. */
    private fun receive(action: String): Intent? {
        // single() fails unless exactly one receiver in this package answers the action, so the
        // manifest entry is tested, not only the class.
        val info = app.packageManager.queryBroadcastReceivers(Intent(action).setPackage(app.packageName), 0).single()
        // Built from the manifest's class name through its no-argument constructor.
        val receiver = Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver
        receiver.onReceive(app, Intent(action))
        // Pops the queued start, so each call sees only what this broadcast launched.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun bootStartsTheLinkScreenOrThePlayer() {
        assertEquals(LoginActivity::class.java.name, receive(Intent.ACTION_BOOT_COMPLETED)?.component?.className)
        TokenStore(app).token = "tok"
        val started = receive("android.intent.action.QUICKBOOT_POWERON")!!
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        // The receiver starts the player from an application context, which needs a new task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun otherActionsStartNothing() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
