/*
 * Runs PlayerActivity under Robolectric against a MockWebServer whose dispatcher answers sync and
 * heartbeat from two mutable fields. It serves the same PNG for any .png path and records every
 * path asked for. Tests change those fields between sync rounds and advance the looper by
 * SYNC_PERIOD_MS to bring on the next round. They then read the recorded paths to see which media
 * were fetched. The JSON helpers build sync answers with an item_duration of 1.
 */
package com.zennerel.firestick.ui

import android.graphics.Matrix
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.zennerel.firestick.DeviceHost
import com.zennerel.firestick.TokenStore
import java.io.File
import java.util.Calendar
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = TokenStore(app)
    private val server = MockWebServer()
    /**
     * Written on the server's threads while the test thread reads it.
     */
    private val paths = java.util.concurrent.CopyOnWriteArrayList<String>()
    /**
     * By default sync answers 404, which the player shows as no playlist.
     */
    private var sync = MockResponse().setResponseCode(404)
    private var heartbeat = MockResponse().setBody("""{"ok":true}""")

    @Before
    fun setUp() {
        // A dispatcher, not a queue, because sync, heartbeat and media requests repeat and
        // interleave in no fixed order.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                paths += path
                return when {
                    path == "/api/tv/sync/" -> sync
                    path == "/api/tv/heartbeat/" -> heartbeat
                    // The file is read relative to the working directory on every request.
                    path.endsWith(".png") -> MockResponse().setHeader("Content-Type", "image/png")
                        .setBody(Buffer().write(File("stubs/media/wall.png").readBytes()))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        store.backendUrl = server.url("/").toString()
        // A stored token keeps the player from sending the device back to the link screen.
        store.token = "tok"
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * extra is appended raw and must start with a comma; item("a", "/m/a.png") gives
     * {"id":"a","filename":"a","content_type":"image/png","storage_path":"/m/a.png"}.
     */
    private fun item(id: String, path: String, type: String = "image/png", extra: String = "") =
        """{"id":"$id","filename":"$id","content_type":"$type","storage_path":"$path"$extra}"""

    /**
     * A null command writes "command":null; "exit" writes "command":"exit".
     */
    private fun syncOf(vararg items: String, command: String? = null, version: String = "v1") =
        """{"version":"$version","playlist":{"id":"p","name":"P","item_duration":1},"media":[${items.joinToString(",")}],""" +
            """"command":${command?.let { "\"$it\"" }}}"""

    /**
     * Offline means Robolectric's default network, which has no transport.
     */
    private fun player(online: Boolean = true): PlayerActivity {
        if (online) DeviceHost.wifiOn(app)
        return Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
    }

    @Test
    fun withoutTokenGoesBackToTheLinkScreen() {
        store.token = null
        val activity = player()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun syncPresentsTheFirstItemAndCachesTheResponse() {
        store.deviceName = "Lobby TV"
        // A relative path and an absolute URL on the same server.
        sync = MockResponse().setBody(syncOf(item("a", "/media/a.png"), item("b", "${server.url("/abs/b.png")}")))
        val activity = player()
        val b = activity.binding()
        assertEquals("Lobby TV", b.txtDeviceName.text.toString())
        waitUntil { b.imageB.drawable != null }
        assertEquals(View.VISIBLE, b.imageB.visibility)
        assertEquals(ImageView.ScaleType.FIT_CENTER, b.imageB.scaleType)
        // The raw sync answer is cached for offline starts.
        assertTrue(store.cachedSyncResponseJson!!.contains("/media/a.png"))
        // One slash joins the backend URL and a relative path; an absolute URL is kept
        waitUntil { "/abs/b.png" in paths }
        assertTrue(paths.toString(), "/media/a.png" in paths)
        // A new version replaces the list
        sync = MockResponse().setBody(syncOf(item("c", "/media/c.png"), version = "v2"))
        nextSync(activity)
        waitUntil { "/media/c.png" in paths }
    }

    /**
     * Advances the looper clock by one sync period so the next round is due.
     */
    private fun nextSync(activity: PlayerActivity) =
        shadowOf(activity.mainLooper).idleFor(java.time.Duration.ofMillis(PlayerActivity.SYNC_PERIOD_MS))

    @Test
    fun syncErrorsShowTheirText() {
        val activity = player()
        val status = activity.binding().txtStatus
        // The 404 default shows no playlist; later rounds show a 500, an empty list and a dead
        // server.
        waitUntil { status.text.toString() == activity.getString(com.zennerel.firestick.R.string.no_playlist) }
        sync = MockResponse().setResponseCode(500)
        nextSync(activity)
        waitUntil { status.text.toString() == "Error: 500" }
        sync = MockResponse().setBody(syncOf())
        nextSync(activity)
        waitUntil { status.text.toString() == activity.getString(com.zennerel.firestick.R.string.no_playlist) }
        server.shutdown()
        nextSync(activity)
        waitUntil { status.text.toString() == "Error de conexión" }
    }

    @Test
    fun offlineStartPlaysTheCachedListElseShowsTheOfflinePanel() {
        val empty = player(online = false)
        // Runs the start-up work so the offline panel can be checked.
        shadowOf(empty.mainLooper).idle()
        assertEquals(View.VISIBLE, empty.binding().layoutOffline.visibility)
        empty.binding().btnWifiPlayer.performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(empty).nextStartedActivity.action)

        // A cached list whose path lacks the leading slash.
        store.cachedSyncResponseJson = syncOf(item("a", "media/a.png"))
        val cached = player(online = false)
        waitUntil { cached.binding().imageB.drawable != null }
        assertEquals(View.GONE, cached.binding().layoutOffline.visibility)
        // paths covers both activities, so neither one asked for a sync.
        assertFalse("/api/tv/sync/" in paths)
    }

    @Test
    fun scheduleWindowsSkipItemsOutsideThem() {
        val now = Calendar.getInstance()
        // Calendar counts Sunday as 1: Sunday gives (1 + 5) % 7 + 1 = 7, Monday (2 + 5) % 7 + 1 =
        // 1.
        val today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1 // 1 = Monday … 7 = Sunday
        // The following day, wrapping around: Sunday 7 gives 7 % 7 + 1 = 1.
        val otherDay = today % 7 + 1
        // The half of the day that does not hold the current hour, so late can never be due now.
        val outside = if (now.get(Calendar.HOUR_OF_DAY) < 12) "12:00:00" to "23:59:59" else "00:00:00" to "11:59:59"
        // A fragment starting with a comma, for item's extra.
        fun window(start: String, end: String, days: String) = ""","start_time":"$start","end_time":"$end","days":"$days""""
        sync = MockResponse().setBody(syncOf(
            item("first", "/media/first.png"),
            item("late", "/media/late.png", extra = window(outside.first, outside.second, "$today")),
            item("otherday", "/media/otherday.png", extra = window("00:00:00", "23:59:59", "$otherDay")),
            item("now", "/media/now.png", extra = window("00:00:00", "23:59:59", "$otherDay,$today")),
        ))
        player()
        // Waiting for now proves the player reached it; the two out-of-window items were never
        // even fetched.
        waitUntil { "/media/now.png" in paths }
        assertFalse("/media/late.png" in paths || "/media/otherday.png" in paths)
    }

    @Test
    fun videoWallImageShowsItsTile() {
        // Tile 1 of 2 of a wall spanning two screens side by side.
        sync = MockResponse().setBody(syncOf(item("w", "/media/wall.png", extra = ""","is_videowall":true,"tile_index":1,"total_tiles":2""")))
        val activity = player()
        val image = activity.binding().imageB
        waitUntil { image.drawable != null }
        assertEquals(ImageView.ScaleType.MATRIX, image.scaleType)
        val screen = activity.resources.displayMetrics
        // The image must cover two screens wide and one high, so the larger ratio wins: a 100×50
        // drawable on a 1000×500 screen gives max(2000 / 100, 500 / 50) = 20.
        val scale = maxOf(screen.widthPixels * 2f / image.drawable.intrinsicWidth, screen.heightPixels.toFloat() / image.drawable.intrinsicHeight)
        val values = FloatArray(9).also { image.imageMatrix.getValues(it) }
        assertEquals(scale, values[Matrix.MSCALE_X], 0.001f)
        // Tile 1 is the right half, so the image shifts left by one screen width.
        assertEquals(-screen.widthPixels.toFloat(), values[Matrix.MTRANS_X], 0.001f)
    }

    @Test
    fun heartbeatUnauthorizedMenuAndLongBackLogOut() {
        // A 401 heartbeat alone logs the device out.
        heartbeat = MockResponse().setResponseCode(401)
        val kicked = player()
        waitUntil { kicked.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(kicked).nextStartedActivity.component?.className)
        assertEquals(null, store.token)

        heartbeat = MockResponse().setBody("""{"ok":true}""")
        // A MENU press and a long BACK press, repeat count 1 with FLAG_LONG_PRESS, must each log
        // out.
        for (key in listOf(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU),
            KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, -1, 0, KeyEvent.FLAG_LONG_PRESS))) {
            store.token = "tok"
            val activity = player()
            // Called directly, bypassing dispatch, to test the activity's own key handling.
            activity.onKeyDown(key.keyCode, key)
            assertTrue(activity.isFinishing)
            assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
            assertEquals(null, store.token)
        }
    }

    @Test
    fun exitAndRebootCommands() {
        sync = MockResponse().setBody(syncOf(command = "exit"))
        val exited = player()
        waitUntil { exited.isFinishing }
        // Exit finishes without starting any screen; reboot starts the link screen.
        assertEquals(null, shadowOf(exited).nextStartedActivity)

        sync = MockResponse().setBody(syncOf(command = "reboot"))
        val rebooted = player()
        waitUntil { rebooted.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(rebooted).nextStartedActivity.component?.className)
    }

    @Test
    fun keepsTheScreenOnAndHoldsPlaybackWhilePaused() {
        sync = MockResponse().setBody(syncOf(item("v", "/media/v.mp4", type = "video/mp4")))
        DeviceHost.wifiOn(app)
        val controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        val activity = controller.get()
        val video = activity.binding().videoB
        // playWhenReady turns true once the video item is playing.
        waitUntil { video.player!!.playWhenReady }
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        controller.pause()
        // Pausing the activity drops playWhenReady and resuming restores it.
        assertFalse(video.player!!.playWhenReady)
        controller.resume()
        assertTrue(video.player!!.playWhenReady)
        // The other video view holds a player too.
        assertNotNull(activity.binding().videoA.player)
    }
}
