/*
 * Checks that the handler ZenneRelApp installs in onCreate, with a token stored, answers a crash
 * by setting an RTC_WAKEUP alarm whose intent opens PlayerActivity, then passes the same throwable
 * to the handler that was in place before.
 */
package com.zennerel.firestick

import android.app.AlarmManager
import android.content.Context
import com.zennerel.firestick.ui.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZenneRelAppTest {
    @Test
    fun crashSchedulesTheRelaunchAndHandsTheCrashOn() {
        val app = RuntimeEnvironment.getApplication() as ZenneRelApp
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        try {
            // Installed before onCreate, so the app finds it as the previous handler and the crash
            // ends up here.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
            app.onCreate()
            TokenStore(app).token = "tok"
            val crash = RuntimeException("boom")
            // Called directly on this thread, so nothing actually dies.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

            assertSame(crash, handedOn)
            val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
            val relaunch = shadowOf(alarm.operation).savedIntent
            assertEquals(PlayerActivity::class.java.name, relaunch.component?.className)
        } finally {
            // The default handler is JVM-wide; restoring it keeps other tests unaffected.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
