package com.zennerel.firestick

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.zennerel.firestick.ui.LoginActivity
import com.zennerel.firestick.ui.PlayerActivity

/**
 * ZenneRel Digital Signage - Custom Application
 *
 * Contains a global UncaughtExceptionHandler to catch any unexpected runtime crashes,
 * schedule the app to automatically relaunch after a short delay, and keep the display running.
 */
class ZenneRelApp : Application() {

    override fun onCreate() {
        super.onCreate()
        setupCrashAutoRecovery()
    }

    private fun setupCrashAutoRecovery() {
        // Captured before replacing it, so the crash can still be passed on afterwards.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e(TAG, "Uncaught crash detected: ${throwable.message}. Auto-restarting application...", throwable)

            // Any failure while scheduling is caught so the crash is always handed over below.
            try {
                val store = TokenStore(this)
                val destinationActivity = if (store.isLoggedIn) {
                    PlayerActivity::class.java
                } else {
                    LoginActivity::class.java
                }

                val restartIntent = Intent(this, destinationActivity).apply {
                    // CLEAR_TASK discards the crashed task so the relaunch starts with a fresh
                    // one.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }

                // ONE_SHOT lets this intent fire once; IMMUTABLE is required for PendingIntents on
                // recent Android versions.
                val pendingIntent = PendingIntent.getActivity(
                    this,
                    99, // Auto restart PendingIntent request code
                    restartIntent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )

                // The alarm is held by the system, so it still fires after this process dies.
                val alarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                if (alarmManager != null) {
                    // Schedule relaunch after 1000ms (1 second)
                    alarmManager.set(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + 1000L,
                        pendingIntent
                    )
                }
            } catch (ex: Exception) {
                Log.e(TAG, "Error scheduling auto-restart: ${ex.message}")
            }

            // Hand over to the previous crash handler, or end the process if there is none
            if (defaultHandler != null) {
                // Chaining keeps the platform's normal crash handling, which usually ends the
                // process.
                defaultHandler.uncaughtException(thread, throwable)
            } else {
                // Without a previous handler, the process is ended here so the alarm can relaunch
                // it.
                System.exit(1)
            }
        }
    }

    companion object {
        const val TAG = "ZenneRelApp"
    }
}
