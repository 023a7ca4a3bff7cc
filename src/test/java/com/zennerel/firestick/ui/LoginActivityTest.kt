package com.zennerel.firestick.ui

import android.provider.Settings
import android.view.WindowManager
import com.zennerel.firestick.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun unlinkedDeviceShowsItsIdAndStaysAwake() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "abc123")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val binding = activity.binding()
        assertEquals("ID Dispositivo: abc123", binding.txtDeviceId.text.toString())
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        shadowOf(activity.mainLooper).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(1f, binding.imgLogo.alpha)
    }

    @Test
    fun linkedDeviceGoesStraightToThePlayer() {
        TokenStore(app).token = "tok"
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
