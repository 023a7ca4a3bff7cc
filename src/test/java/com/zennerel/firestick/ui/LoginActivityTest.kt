/*
 * Drives LoginActivity under Robolectric against a MockWebServer that TokenStore's backend URL
 * points at. A fixed ANDROID_ID makes the request bodies and the ID text known in advance. The
 * tests cover the logo fade and the jump to the player for a stored token. They also cover the
 * register and check-status exchange that stores the token and TV details, the error texts, and
 * the checks that stop a request before it is sent.
 */
package com.zennerel.firestick.ui

import android.provider.Settings
import android.view.View
import android.view.WindowManager
import com.zennerel.firestick.DeviceHost
import com.zennerel.firestick.TokenStore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "abc123")
        // A base URL ending in a slash, so each test's activity talks to this server.
        TokenStore(app).backendUrl = server.url("/").toString()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * setup runs create through resume and makes the window visible.
     */
    private fun linkScreen() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Types the code and clicks the button as the user would.
     */
    private fun LoginActivity.link(code: String) {
        binding().inputAccountCode.setText(code)
        binding().btnLinkDevice.performClick()
    }

    @Test
    fun unlinkedDeviceShowsItsIdAndStaysAwake() {
        // Only created, so the logo's starting alpha can be read before the fade runs.
        val controller = Robolectric.buildActivity(LoginActivity::class.java).create()
        val binding = controller.get().binding()
        assertEquals(0f, binding.imgLogo.alpha)
        val activity = controller.start().resume().visible().get()
        assertEquals("ID Dispositivo: abc123", binding.txtDeviceId.text.toString())
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Two seconds of looper time let the fade reach full alpha.
        shadowOf(activity.mainLooper).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(1f, binding.imgLogo.alpha)
    }

    @Test
    fun linkedDeviceGoesStraightToThePlayer() {
        TokenStore(app).token = "tok"
        val activity = linkScreen()
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun codeLinksTheDeviceAndOpensThePlayer() {
        // Without a Wi-Fi transport the screen reports no connection and sends nothing, as the
        // last test shows.
        DeviceHost.wifiOn(app)
        // Served in order: the first answers register, the second check-status.
        server.enqueue(MockResponse().setResponseCode(201).setBody("{}"))
        server.enqueue(MockResponse().setBody("""{"token":"t-1","tv":{"username":"demo","name":"Lobby"}}"""))
        val activity = linkScreen()
        activity.link("123456")
        // The button stays disabled while the request is under way.
        assertTrue(!activity.binding().btnLinkDevice.isEnabled)
        waitUntil { activity.binding().txtStatus.text.toString() == "¡Dispositivo Activado con Éxito!" }

        // takeRequest returns requests in arrival order, register first.
        val register = server.takeRequest()
        assertEquals("/api/tv/register/", register.path)
        val body = register.body.readUtf8()
        assertTrue(body, body.contains("\"device_id\":\"abc123\"") && body.contains("\"account_code\":\"123456\""))
        // check-status carries the device ID in its query.
        assertEquals("/api/tv/check-status/?device_id=abc123", server.takeRequest().path)
        val store = TokenStore(app)
        assertEquals(listOf("t-1", "demo", "Lobby"), listOf(store.token, store.username, store.deviceName))
        waitUntil { activity.isFinishing }
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun failuresShowTheirMessageAndReenableTheControls() {
        DeviceHost.wifiOn(app)
        val activity = linkScreen()
        val binding = activity.binding()
        fun statusAfterLink(): String {
            activity.link("123456")
            // Both controls enabled again marks the end of an attempt.
            waitUntil { binding.btnLinkDevice.isEnabled && binding.inputAccountCode.isEnabled }
            return binding.txtStatus.text.toString()
        }

        // A failed registration is only logged: check-status decides
        server.enqueue(MockResponse().setResponseCode(404))
        // Two responses per attempt: one for register, one for check-status.
        server.enqueue(MockResponse().setResponseCode(404))
        assertTrue(statusAfterLink().startsWith("Código o Dispositivo no encontrado"))
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals("Error del servidor: 500", statusAfterLink())
        // With the server down, the connection itself fails.
        server.shutdown()
        assertTrue(statusAfterLink().startsWith("Error de conexión: "))
        assertEquals(View.GONE, binding.progress.visibility)
    }

    @Test
    fun shortCodeOrNoNetworkSendsNothing() {
        val activity = linkScreen()
        // Five digits are rejected with a toast before any request.
        activity.link("12345")
        assertEquals("Por favor ingrese un código de 6 dígitos válido", ShadowToast.getTextOfLatestToast())

        // No Wi-Fi transport here, so the no-connection state is shown and the server sees no
        // request.
        activity.link("123456")
        // Runs the work the click posted.
        shadowOf(activity.mainLooper).idle()
        assertEquals("Sin conexión a internet", activity.binding().txtStatus.text.toString())
        assertEquals(View.VISIBLE, activity.binding().btnWifi.visibility)
        assertEquals(0, server.requestCount)

        activity.binding().btnWifi.performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
