/*
 * Works as a loop on the test thread. Each tick of about 20 ms advances the main looper by the
 * real time that passed, launches every activity the app asked for, tears down the finishing ones
 * and feeds in at most one input line. The controllers in stack form the back stack, and its last
 * entry is the screen shown. A covered activity is paused and stopped, then kept in stopped until
 * it is on top again. After each tick the visible texts of the top screen and any new toast are
 * printed, but only when they have changed.
 */
package com.zennerel.firestick

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/**
 * The start: runs the app as the Fire TV would, with Robolectric as the host (see README). Not a
 * test; start.sh runs it. The host starts ZenneRelApp and the launcher activity, points TokenStore's
 * backend_url at -Dbackend, gives an active Wi-Fi network and a video decoder, starts the activities
 * that the app asks for, and runs the main looper in real time. Lines on standard input are remote
 * keys (ENTER, DPAD_UP/DOWN/LEFT/RIGHT, BACK, BACK_LONG, MENU) or text for the focused field.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceHost {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val stopped = mutableSetOf<ActivityController<out Activity>>()

    @Test
    fun run() {
        // App log output goes to the console next to the host's own lines.
        ShadowLog.stream = System.out
        val store = TokenStore(app)
        val backend = System.getProperty("backend", "http://127.0.0.1:8000")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, System.getProperty("androidId", "a1b2c3d4e5f60708"))
        wifiOn(app)
        addVideoDecoder()
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false) // a TV has no touch screen

        val input = LinkedBlockingQueue<String>()
        // Reading standard input blocks, so it runs on a daemon thread that never holds the JVM
        // open; the loop polls the queue without waiting.
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { input.put(it.trim()) } }
        store.backendUrl = backend
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

        val looper = shadowOf(Looper.getMainLooper())
        var screen = ""
        var toasts = 0
        var last = System.nanoTime()
        while (true) {
            // A logout clears every stored value, backend_url too: the setting points back at the backend
            if (store.backendUrl != backend) store.backendUrl = backend
            Thread.sleep(20)
            val now = System.nanoTime()
            // The looper clock follows the wall clock: if a tick took 23 ms, 23 ms of posted
            // delays and animations run.
            looper.idleFor(Duration.ofNanos(now - last))
            last = now
            // Drains every queued start; break leaves the inner loop once the queue is empty.
            while (true) start(shadowOf(app).nextStartedActivity ?: break)
            // filter copies the list first, so removing from stack does not touch the list being
            // walked.
            stack.filter { it.get().isFinishing }.forEach { it.pause().stop().destroy(); stack.remove(it) }
            val top = stack.lastOrNull() ?: return println("[host] app closed")
            // remove is true only for an activity that was covered, so it is restarted once, when
            // it is uncovered.
            if (stopped.remove(top)) top.restart().resume()
            input.poll()?.let { remote(top.get(), it) }
            val texts = mutableListOf<String>().also { collectTexts(top.get().window.decorView, it) }
                .joinToString(" | ", "[screen ${top.get().javaClass.simpleName}] ")
            // Printed only on a change, so a still screen prints once.
            if (texts != screen) println(texts.also { screen = it })
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount()
                // Only the latest text is printed: two toasts in one tick print the second alone.
                println("[toast] ${ShadowToast.getTextOfLatestToast()}")
            }
        }
    }

    private fun start(intent: Intent) {
        val name = intent.component?.className
        // An intent with no component, or with one outside this package, cannot be built here, so
        // it is only logged.
        if (name == null || !name.startsWith(app.packageName)) {
            println("[host] ${if (intent.action == Settings.ACTION_WIFI_SETTINGS) "Wi-Fi settings opened" else "no app for $intent"}")
            return
        }
        println("[host] starting $name")
        // The covered activity is paused and stopped; one already finishing is left for the
        // teardown in the loop.
        stack.lastOrNull()?.takeIf { !it.get().isFinishing }?.let { stopped += it.pause().stop() }
        @Suppress("UNCHECKED_CAST")
        stack += Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
        stack.last().get().window.decorView.restoreDefaultFocus() // the first focus, as a window out of touch mode gets it
    }

    /** Plays one remote key into the activity, or types the line into the focused field. */
    private fun remote(activity: Activity, line: String) {
        // BACK_LONG looks up BACK; any line that is not a key name is text.
        val code = KEYS[line.removeSuffix("_LONG")]
        if (code == null) {
            (activity.window.currentFocus as? EditText)?.run { setText(line); setSelection(line.length) } ?: println("[host] no text field has the focus")
            return
        }
        val time = SystemClock.uptimeMillis()
        val long = line.endsWith("_LONG")
        // A long press is sent as a repeated down event, repeat count 1 with FLAG_LONG_PRESS, as a
        // held key produces.
        val down = KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, if (long) 1 else 0, 0, -1, 0,
            if (long) KeyEvent.FLAG_LONG_PRESS else 0)
        // The down event's result decides whether focus moves below; the up event follows either
        // way, so every down is paired.
        val handled = activity.dispatchKeyEvent(down)
        activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP))
        val direction = DIRECTIONS[code]
        if (!handled && direction != null) {
            // Focus moves as the device's input system moves it on an unhandled D-pad key
            activity.window.currentFocus?.focusSearch(direction)?.requestFocus(direction)
            println("[host] focus on ${activity.window.currentFocus?.let { activity.resources.getResourceEntryName(it.id) }}")
        }
    }

    private fun collectTexts(view: View, out: MutableList<String>) {
        if (!view.isShown) return
        // Newlines become spaces so a screen prints on one line; texts come in view tree order.
        if (view is TextView && view.text.isNotEmpty()) out += view.text.toString().replace('\n', ' ')
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), out)
    }

    companion object {
        /**
         * Names accepted on standard input; a _LONG suffix is stripped before lookup.
         */
        val KEYS = mapOf("ENTER" to KeyEvent.KEYCODE_ENTER, "BACK" to KeyEvent.KEYCODE_BACK, "MENU" to KeyEvent.KEYCODE_MENU,
            "DPAD_UP" to KeyEvent.KEYCODE_DPAD_UP, "DPAD_DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
            "DPAD_LEFT" to KeyEvent.KEYCODE_DPAD_LEFT, "DPAD_RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT)
        val DIRECTIONS = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)

        /** Robolectric's default network has no transport: this gives the active one Wi-Fi. */
        fun wifiOn(context: Context) {
            val cm = context.getSystemService(ConnectivityManager::class.java)!!
            val wifi = ShadowNetworkCapabilities.newInstance()
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            // Replaces the capabilities of the network Robolectric reports as active.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        }
    }

    /** The device's H.264 decoder: a plain stand-in that hands each sample on as a frame. */
    private fun addVideoDecoder() {
        // The format the decoder advertises: AVC, 1920 by 1080.
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
        // Registers it in the codec list so a lookup for an AVC decoder, High profile up to level
        // 5.2, finds it.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                    .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                    .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                        profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                        level = MediaCodecInfo.CodecProfileLevel.AVCLevel52
                    })).build()
            ).build()
        )
        // Input and output buffers of 1 shl 20 bytes, 1 MiB each; each input sample is copied
        // straight to the output.
        ShadowMediaCodec.addDecoder("host.avc.decoder", ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output ->
            output.put(input)
        })
    }
}
