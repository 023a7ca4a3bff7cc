/*
 * Opens the activities' private binding fields to tests by reflection, under the names binding and
 * b. It also gives them a bounded wait that pumps the main looper.
 */
package com.zennerel.firestick.ui

import android.os.Looper
import com.zennerel.firestick.databinding.ActivityLoginBinding
import com.zennerel.firestick.databinding.ActivityPlayerBinding
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The activities' private bindings, for the tests. */
fun LoginActivity.binding(): ActivityLoginBinding =
    LoginActivity::class.java.getDeclaredField("binding").apply { isAccessible = true }.get(this) as ActivityLoginBinding

/**
 * A renamed field fails here with NoSuchFieldException.
 */
fun PlayerActivity.binding(): ActivityPlayerBinding =
    PlayerActivity::class.java.getDeclaredField("b").apply { isAccessible = true }.get(this) as ActivityPlayerBinding

/** Runs the main looper, its clock 20 ms a step, until [done] holds; network calls answer meanwhile. */
fun waitUntil(done: () -> Boolean) {
    // Ten seconds of wall time, then the test fails with "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // A real pause lets the server and network threads work before the next step.
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}
