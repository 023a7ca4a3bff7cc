/*
 * Runs a full-screen signage player that loops a server-supplied list of images and videos and
 * keeps that list in step with the backend. onCreate checks the stored session and builds two
 * ExoPlayers. It then shows any playlist cached from the last sync and starts three coroutine
 * loops: sync every 60 s, heartbeat every 90 s and keep-alive every 3 minutes. pullSync replaces
 * the in-memory playlist and stores the response as JSON. present draws one item into whichever of
 * two stacked slots is hidden and crossfades it in, and advanceNow picks the next item inside its
 * day and time window. Images move on through a Handler timer and videos through the player's
 * ended state; pending runnables are cancelled on pause and destroy.
 */
package com.zennerel.firestick.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import coil.ImageLoader
import coil.request.ImageRequest

import com.zennerel.firestick.R
import com.zennerel.firestick.TokenStore
import com.zennerel.firestick.api.HeartbeatBody
import com.zennerel.firestick.api.MediaItem
import com.zennerel.firestick.api.RetrofitClient
import com.zennerel.firestick.api.SyncResponse
import com.zennerel.firestick.databinding.ActivityPlayerBinding
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import jp.wasabeef.transformers.coil.BlurTransformation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import retrofit2.HttpException

/**
 * Reproductor de la lista activa del device. Al abrir:
 *   - si no hay token → LoginActivity
 *   - si hay token → consume el sync del backend y reproduce ciclicamente.
 *
 * Cada 60s se vuelve a pegar al sync; si el `version` cambio, se reemplaza
 * la playlist en memoria. Cada 90s se envia un heartbeat; un 401 devuelve
 * al login.
 *
 * Crossfade entre items logrados con dos slots (imagen + video) apilados y
 * opacidades animadas — alternamos A/B por item.
 **/
class PlayerActivity : AppCompatActivity() {

    /**
     * View binding, assigned in onCreate only after the login check; when no session exists,
     * onCreate returns before this is set.
     */
    private lateinit var b: ActivityPlayerBinding
    private lateinit var store: TokenStore
    /**
     * Turns each successful sync response into JSON for the token store and parses it back at
     * startup.
     */
    private val gson = Gson() // Para cache JSON local offline

    /**
     * Items currently cycled; pullSync replaces it as a whole and never changes it in place, which
     * is why index reads go through getOrNull.
     */
    private var playlist: List<MediaItem> = emptyList()
        /**
         * Time each image stays on screen, in ms, taken from the playlist's item_duration in
         * seconds with a default of 8, so 15 becomes 15,000. Videos ignore it and run until the
         * player reports the ended state.
         */
        private var itemDurationMs: Long = 8_000L
        /**
         * Index of the item last chosen by advanceNow; the heartbeat reports it, and pullSync
         * resets it to 0 when a new list is too short for it.
         */
        private var currentIndex = 0
        /**
         * Version of the list in memory; pullSync skips all work while the server keeps returning
         * this value with no command.
         */
        private var lastVersion: String? = null

        /**
         * Main-thread handler for the advance timer, the first-frame timeout and the old-slot
         * cleanup, so all slot changes happen on the UI thread.
         */
        private val main = Handler(Looper.getMainLooper())
        /**
         * At most one pending advance, because scheduleAdvance removes the previous one before
         * posting.
         */
        private var advanceRunnable: Runnable? = null
        /**
         * Kept so the next present call, onPause and onDestroy can remove the first-frame timeout
         * and the delayed cleanup before they fire against a slot that has been reused.
         */
        private var pendingTimeoutRunnable: Runnable? = null
        private var pendingCleanupRunnable: Runnable? = null

        /**
         * Loops launched in lifecycleScope; onDestroy also cancels them explicitly.
         */
        private var syncJob: Job? = null
        private var heartbeatJob: Job? = null
        private var keepAliveJob: Job? = null
        /**
         * Platform media session kept active in a playing state; stays null if creating it threw.
         */
        private var mediaSession: MediaSession? = null

        /**
         * Players for slot A and slot B, each bound to one video view in onCreate; slotB tells
         * which of them holds the item on screen.
         */
        private lateinit var playerA: ExoPlayer
        private lateinit var playerB: ExoPlayer
        /**
         * false means slot A shows the current item. present fills the other slot and flips this
         * only after setup, so its early returns leave the visible slot as it was.
         */
        private var slotB = false

        private lateinit var imageLoader: ImageLoader

        companion object {
            const val TAG = "Player"
            /**
             * Crossfade length; cleanup of the outgoing slot is posted 50 ms later, at 650 ms.
             */
            const val FADE_MS = 600L
            const val SYNC_PERIOD_MS = 60_000L
            const val HEARTBEAT_PERIOD_MS = 90_000L

            /**
             * One cache for the whole process: Media3 lets only one SimpleCache hold a folder, so
             * both players and any recreated activity reuse this instance.
             */
            @Volatile
            private var sharedCache: SimpleCache? = null

            @Synchronized
            fun getCache(context: Context): SimpleCache? {
                if (sharedCache == null) {
                    try {
                        val cacheDir = java.io.File(context.cacheDir, "media_cache")
                        val evictor = LeastRecentlyUsedCacheEvictor(500 * 1024 * 1024L) // 500 MB
                        val databaseProvider = StandaloneDatabaseProvider(context)
                        sharedCache = SimpleCache(cacheDir, evictor, databaseProvider)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error inicializando cache: ${e.message}")
                    }
                }
                return sharedCache
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            store = TokenStore(this)

            // Without a session it opens login and returns before the binding, players and loops
            // exist; onDestroy checks for uninitialized players because of this path.
            if (!store.isLoggedIn) {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
                return
            }

            b = ActivityPlayerBinding.inflate(layoutInflater)
            setContentView(b.root)
            b.txtDeviceName.text = store.deviceName

            // Cargador de Coil con la validación de certificados de OkHttp
            val okHttp = OkHttpClient()
            // Shared by foreground images and blurred backdrops. Coil's crossfade reaches the
            // backdrop, which targets its ImageView directly, while foreground images use a custom
            // Target and are faded by crossfade() instead.
            imageLoader = ImageLoader.Builder(this)
                .okHttpClient { okHttp }
                .crossfade(true)
                .build()

            enableImmersiveMode()
            // present, onResume and the keep-alive loop add this flag again later.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            // Iniciar MediaSession nativa para indicarle a Fire OS que somos un reproductor de medios activo
            initMediaSession()

            // Each player is attached to its own view once; present afterwards only changes which
            // view is visible and opaque.
            playerA = buildPlayer().also { b.videoA.player = it }
            playerB = buildPlayer().also { b.videoB.player = it }

            showStatus(getString(R.string.loading))

            b.btnWifiPlayer.setOnClickListener {
                startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS))
            }

            // Order matters: the players must exist before the cached list is presented. A cached
            // list is already loaded when the first pullSync arrives, so a matching version
            // returns early instead of restarting at item 0.
            loadOfflineCachedPlaylist()
            startSyncLoop()
            startHeartbeatLoop()
            startKeepAliveLoop()
        }

        /**
         * Registers a platform MediaSession in the playing state with play and pause actions. No
         * callback is set here, so those actions are only advertised. Failure is logged and leaves
         * mediaSession null.
         */
        private fun initMediaSession() {
            try {
                val session = MediaSession(this, "SignageKioskSession")
                val stateBuilder = PlaybackState.Builder()
                    .setActions(
                        PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE
                    )
                    .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)

                session.setPlaybackState(stateBuilder.build())
                session.isActive = true
                mediaSession = session
                Log.d(TAG, "MediaSession inicializada para prevenir inactividad en Fire OS")
            } catch (e: Exception) {
                Log.e(TAG, "Error iniciando MediaSession: ${e.message}")
            }
        }

        /**
         * Every 180 s re-adds the keep-screen-on flag and asks the root view to redraw. Exceptions
         * are swallowed so the loop runs until its scope ends.
         */
        private fun startKeepAliveLoop() {
            keepAliveJob = lifecycleScope.launch {
                while (isActive) {
                    delay(180_000L) // cada 3 minutos
                    try {
                        // Refrescar el flag de pantalla encendida y forzar un redibujado
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        b.root.postInvalidate()
                    } catch (e: Exception) {}
                }
            }
        }

        /**
         * Shows the last stored sync response at startup so the screen has content before any
         * network call. It does nothing when no JSON is stored, when a list is already loaded or
         * when the stored list is empty. A parse error is logged and left for the sync loop to
         * resolve.
         */
        private fun loadOfflineCachedPlaylist() {
            val json = store.cachedSyncResponseJson
            if (!json.isNullOrEmpty() && playlist.isEmpty()) {
                try {
                    val sync = gson.fromJson(json, SyncResponse::class.java)
                    if (sync.media.isNotEmpty()) {
                        Log.i(TAG, "Cargada lista desde caché local offline (${sync.media.size} elementos)")
                        playlist = sync.media
                        itemDurationMs = (sync.playlist?.item_duration ?: 8) * 1000L
                        lastVersion = sync.version
                        hideStatus()
                        present(0)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Error leyendo caché local de playlist: ${e.message}")
                }
            }
        }

        /** Verifica de forma sana si el dispositivo está conectado a la red */
        private fun isOnline(): Boolean {
            // On API 23+ only Wi-Fi or Ethernet counts as online, so another transport or no
            // active network returns false. Older releases use the deprecated connected flag of
            // the active network.
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = cm.activeNetwork ?: return false
                val capabilities = cm.getNetworkCapabilities(network) ?: return false
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            } else {
                @Suppress("DEPRECATION")
                val activeNetwork = cm.activeNetworkInfo
                @Suppress("DEPRECATION")
                activeNetwork?.isConnected == true
            }
        }


        /**
         * Builds one player that buffers at least 15 s and at most 50 s, starts after 1.5 s is
         * buffered and restarts 3 s after a rebuffer, with time thresholds taking priority over
         * byte limits. Media is read through OkHttp and, when available, through the shared disk
         * cache; FLAG_IGNORE_CACHE_ON_ERROR bypasses the cache when it fails. Extension decoders
         * are off and decoder fallback is on.
         */
        private fun buildPlayer(): ExoPlayer {
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(15_000, 50_000, 1_500, 3_000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()

            val renderersFactory = DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
                .setEnableDecoderFallback(true)

            val baseDataSource = OkHttpDataSource.Factory(OkHttpClient())
            val cache = getCache(this)
            val finalDataSourceFactory = if (cache != null) {
                CacheDataSource.Factory()
                    .setCache(cache)
                    .setUpstreamDataSourceFactory(baseDataSource)
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            } else {
                baseDataSource
            }

            val exo = ExoPlayer.Builder(this, renderersFactory)
                .setWakeMode(C.WAKE_MODE_LOCAL)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(finalDataSourceFactory))
                .build()

            // Playback begins only when present sets playWhenReady after prepare.
            exo.playWhenReady = false
            exo.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            // A video reaching its end is what moves playback past it. This listener stays for the
            // player's whole lifetime, unlike the per-item listener added in present.
            exo.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_ENDED) advanceNow()
                }
            })
            return exo
        }

        // ── Layout / UI ────────────────────────────────────────────────────

        private fun enableImmersiveMode() {
            // Draws under the system bars and hides them, and a swipe shows them briefly. onResume
            // calls this again because bars can return while the activity is away.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val ctrl = WindowInsetsControllerCompat(window, window.decorView)
            ctrl.hide(WindowInsetsCompat.Type.systemBars())
            ctrl.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }

        // ── Sync + heartbeat ───────────────────────────────────────────────

        private fun startSyncLoop() {
            // Every 60 s: with no usable network it shows the offline layout only when nothing is
            // loaded, so a cached or running list keeps playing. With a network it hides that
            // layout and pulls sync. The delay comes after the work, so the first pull happens at
            // once.
            syncJob = lifecycleScope.launch {
                while (isActive) {
                    if (!isOnline()) {
                        if (playlist.isEmpty()) {
                            b.layoutOffline.visibility = View.VISIBLE
                        }
                    } else {
                        b.layoutOffline.visibility = View.GONE
                        try {
                            pullSync()
                        } catch (e: Exception) {
                            Log.w(TAG, "sync error: ${e.message}")
                        }
                    }
                    delay(SYNC_PERIOD_MS)
                }
            }
        }

        private fun startHeartbeatLoop() {
            // Every 90 s sends the current item id (null when the index is out of range) and
            // currentIndex. A 401 clears the session and ends this loop; any other failure is
            // ignored and retried next period.
            heartbeatJob = lifecycleScope.launch {
                while (isActive) {
                    try {
                        val cur = playlist.getOrNull(currentIndex)
                        withContext(Dispatchers.IO) {
                            RetrofitClient.get(store.backendUrl).heartbeat(
                                store.bearer,
                                HeartbeatBody(cur?.id, currentIndex)
                            )
                        }
                    } catch (ex: HttpException) {
                        if (ex.code() == 401) {
                            kickToLogin(); return@launch
                        }
                    } catch (ex: Exception) {}
                    delay(HEARTBEAT_PERIOD_MS)
                }
            }
        }

        /**
         * Fetches this device's sync response and applies it. HTTP errors show a status message
         * per code, and a 401 logs out; all of them leave the current list untouched. Other
         * failures show a message only when nothing is loaded.
         */
        private suspend fun pullSync() {
            Log.d(TAG, "Pulling sync from ${store.backendUrl}")
            val resp = try {
                withContext(Dispatchers.IO) {
                    RetrofitClient.get(store.backendUrl).sync(store.bearer)
                }
            } catch (e: HttpException) {
                Log.e(TAG, "Sync HTTP error: ${e.code()}")
                when (e.code()) {
                    401 -> kickToLogin()
                    404 -> showStatus(getString(R.string.no_playlist))
                    502 -> showStatus("Error 502: Reintentando conexión con servidor...")
                    else -> showStatus("Error: ${e.code()}")
                }
                return
            } catch (e: Exception) {
                Log.e(TAG, "Sync error: ${e.message}")
                if (playlist.isEmpty()) {
                    showStatus("Error de conexión")
                }
                return
            }
            Log.d(TAG, "Sync success: ${resp.media.size} items found, version ${resp.version}")

            // Persistir la lista en caché JSON local de forma sana offline
            try {
                // Written before the version check, so the stored copy matches the latest
                // successful response even when nothing else changes.
                store.cachedSyncResponseJson = gson.toJson(resp)
            } catch (e: Exception) {}

            // Si nada cambio en media ni en comandos, nada que hacer.
            if (resp.version == lastVersion && playlist.isNotEmpty() && resp.command == null) return

            // Commands are handled before the list is applied; any other non-null command value
            // falls through, and the list below is applied again.
            if (resp.command == "exit") {
                finishAffinity()
                return
            }

            if (resp.command == "reboot") {
                Log.i(TAG, "Remote reboot command received. Restarting application...")
                // Reiniciar app limpiando la pila de actividades
                val intent = baseContext.packageManager.getLaunchIntentForPackage(baseContext.packageName)
                intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finishAffinity()
                return
            }
            lastVersion = resp.version
            val newList = resp.media
            itemDurationMs = (resp.playlist?.item_duration ?: 8) * 1000L

            // An empty list stops the image timer and shows the no-playlist message over whatever
            // was last on screen.
            if (newList.isEmpty()) {
                playlist = emptyList()
                cancelScheduledAdvance()
                showStatus(getString(R.string.no_playlist))
                return
            }

            // Si antes no habia lista, arrancamos desde el comienzo; si el indice quedo fuera de rango, se reinicia.
            val previouslyEmpty = playlist.isEmpty()
            playlist = newList
            if (previouslyEmpty) {
                currentIndex = 0
                hideStatus()
                present(currentIndex)
            } else if (currentIndex >= playlist.size) {
                currentIndex = 0
            }
        }

        /** Logout forzado por kick/401 — borra token y vuelve al login */
        private fun kickToLogin() {
            // finish drops the player from the back stack, so pressing back in login cannot return
            // to it.
            store.clear()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        // ── Reproduccion ───────────────────────────────────────────────────

        private fun getFullMediaUrl(path: String?): String {
            // A null or empty path gives an empty string, which present treats as a skip. Absolute
            // http(s) URLs pass through unchanged. Otherwise exactly one slash joins base and
            // path, so a base ending in "/" plus "/media/a.jpg" becomes base + "media/a.jpg".
            if (path.isNullOrEmpty()) return ""
            if (path.startsWith("http://") || path.startsWith("https://")) return path
            val baseUrl = store.backendUrl.trimEnd('/')
            val cleanPath = path.trimStart('/')
            return "$baseUrl/$cleanPath"
        }

        /**
         * Removes the previous item's first-frame timeout and old-slot cleanup so neither fires
         * after the slots have swapped roles.
         */
        private fun cancelPendingTransitionRunnables() {
            pendingTimeoutRunnable?.let { main.removeCallbacks(it) }
            pendingTimeoutRunnable = null
            pendingCleanupRunnable?.let { main.removeCallbacks(it) }
            pendingCleanupRunnable = null
        }

        /**
         * Loads the item at index into the hidden slot and crossfades it in once ready. For video
         * that is the first rendered frame or a 3 s timeout; for images it is load success. The
         * old slot stays visible until then, and its player is stopped and its views hidden 650 ms
         * after the fade starts. An out-of-range index does nothing.
         */
        private fun present(index: Int) {
            val item = playlist.getOrNull(index) ?: return
            cancelPendingTransitionRunnables()
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val fullUrl = getFullMediaUrl(item.storage_path)

            if (fullUrl.isEmpty()) {
                Log.e(TAG, "URL inválida para el elemento #$index, saltando en 1s...")
                scheduleAdvance(1_000L)
                return
            }

            Log.i(TAG, "Presenting #$index: ${item.filename} | Type: ${item.content_type} | VideoWall: ${item.is_videowall} (Tile ${item.tile_index}/${item.total_tiles}) | URL: $fullUrl")

            // Slot roles are fixed here; callbacks that fire later keep using these captured views
            // even if slotB has flipped again.
            val nextSlotB = !slotB
            val targetImage = if (nextSlotB) b.imageB else b.imageA
            val targetVideo = if (nextSlotB) b.videoB else b.videoA
            val targetBackdrop = if (nextSlotB) b.backdropB else b.backdropA

            val currentImage = if (nextSlotB) b.imageA else b.imageB
            val currentVideo = if (nextSlotB) b.videoA else b.videoB
            val currentBackdrop = if (nextSlotB) b.backdropA else b.backdropB

            val targetPlayer = if (nextSlotB) playerB else playerA
            val currentPlayer = if (nextSlotB) playerA else playerB

            // Reset del slot destino para evitar arrastre de imágenes o videos previos
            targetImage.setImageDrawable(null)
            targetBackdrop.setImageDrawable(null)
            targetImage.alpha = 0f
            targetImage.visibility = View.GONE
            targetVideo.alpha = 0f
            targetVideo.visibility = View.GONE
            targetBackdrop.alpha = 0f

            // Fondo desenfocado solo para imagenes que no son videowall
            val enableBackdrop = item.isImage && !item.is_videowall
            loadBackdrop(fullUrl, enableBackdrop, targetBackdrop)

            if (item.isVideo) {
                // Each video slot keeps the player bound to it in onCreate, so loading the item
                // into targetPlayer shows it in targetVideo.
                targetVideo.visibility = View.VISIBLE
                try {
                    targetPlayer.setMediaItem(androidx.media3.common.MediaItem.fromUri(fullUrl))
                } catch (e: Exception) {
                    Log.e(TAG, "Error al configurar URI del video: ${e.message}")
                    scheduleAdvance(1_000L)
                    return
                }

                // Shared by the frame listener and the timeout so that only the first of first
                // frame, error or timeout acts.
                var transitioned = false
                val frameListener = object : Player.Listener {
                    override fun onRenderedFirstFrame() {
                        if (transitioned) return
                        transitioned = true
                        targetPlayer.removeListener(this)
                        Log.d(TAG, "Primer frame renderizado para ${item.filename}")

                        crossfade(targetVideo, currentVideo, currentImage, targetBackdrop, currentBackdrop)

                        val cleanup = Runnable {
                            try {
                                currentPlayer.stop(); currentPlayer.clearMediaItems()
                            } catch (e: Exception) {}
                            currentVideo.visibility = View.GONE
                            currentImage.visibility = View.GONE
                        }
                        pendingCleanupRunnable = cleanup
                        main.postDelayed(cleanup, FADE_MS + 50)
                    }

                    // An error before the first frame skips the item after 1 s; no crossfade ran,
                    // so the old slot stays on screen until the next item is ready.
                    override fun onPlayerError(error: PlaybackException) {
                        if (transitioned) return
                        transitioned = true
                        Log.e(TAG, "ExoPlayer error en ${item.filename}: ${error.message}")
                        targetPlayer.removeListener(this)
                        scheduleAdvance(1_000L)
                    }
                }
                targetPlayer.addListener(frameListener)

                // After 3 s without a first frame, a player that is not idle is faded in anyway.
                // An idle player is left alone.
                val timeout = Runnable {
                    if (!transitioned && targetPlayer.playbackState != Player.STATE_IDLE) {
                        transitioned = true
                        Log.w(TAG, "Timeout de primer frame para ${item.filename}, forzando transición")
                        targetPlayer.removeListener(frameListener)
                        crossfade(targetVideo, currentVideo, currentImage, targetBackdrop, currentBackdrop)
                    }
                }
                pendingTimeoutRunnable = timeout
                main.postDelayed(timeout, 3_000L)

                targetPlayer.prepare()
                targetPlayer.playWhenReady = true
                // Removes any image timer left from the previous item; from here this video
                // advances through STATE_ENDED.
                cancelScheduledAdvance()
            } else {
                // ESCALA / MATRIX
                targetImage.visibility = View.VISIBLE
                // Tiled images use MATRIX so applyVideoWallMatrix can position the slice; all
                // others fit inside the view.
                if (item.is_videowall || item.total_tiles > 1) {
                    targetImage.scaleType = ImageView.ScaleType.MATRIX
                } else {
                    targetImage.scaleType = ImageView.ScaleType.FIT_CENTER
                }

                imageLoader.enqueue(
                    ImageRequest.Builder(this)
                        .data(fullUrl)
                        .target(object : coil.target.Target {
                            override fun onStart(placeholder: Drawable?) {}

                            override fun onError(error: Drawable?) {
                                Log.e(TAG, "Error cargando imagen: ${item.filename}")
                                scheduleAdvance(2_000L)
                            }

                            // The timer for the next item starts only after the image has loaded,
                            // so a slow load does not shorten its time on screen.
                            override fun onSuccess(result: Drawable) {
                                targetImage.setImageDrawable(result)
                                if (item.is_videowall || item.total_tiles > 1) {
                                    applyVideoWallMatrix(targetImage, result.intrinsicWidth, result.intrinsicHeight, item.tile_index, item.total_tiles)
                                }
                                Log.d(TAG, "Imagen cargada: ${item.filename}")

                                crossfade(targetImage, currentImage, currentVideo, targetBackdrop, currentBackdrop)

                                val cleanup = Runnable {
                                    try {
                                        currentPlayer.stop(); currentPlayer.clearMediaItems()
                                    } catch (e: Exception) {}
                                    currentVideo.visibility = View.GONE
                                    currentImage.visibility = View.GONE
                                }
                                pendingCleanupRunnable = cleanup
                                main.postDelayed(cleanup, FADE_MS + 50)

                                scheduleAdvance(itemDurationMs)
                            }
                        })
                        .build()
                )
            }

            slotB = nextSlotB
        }

        /**
         * Shows one vertical tile of a wide image on a video wall. The scale makes the whole image
         * cover totalTiles screens side by side and one screen high, using the larger factor. It
         * then shifts left by tileIndex screen widths. Example: 1920x1080 screen, 3 tiles,
         * 2880x540 image gives scaleX 5760/2880 = 2, scaleY 1080/540 = 2, scale 2. Tile 1 shifts
         * by -1920, so the screen shows image columns 960 to 1920.
         */
        private fun applyVideoWallMatrix(imageView: ImageView, drawableWidth: Int, drawableHeight: Int, tileIndex: Int, totalTiles: Int) {
            if (drawableWidth <= 0 || drawableHeight <= 0 || totalTiles <= 1) return

            val screenWidth = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels

            val safeTotalTiles = totalTiles.coerceAtLeast(1)
            // Out-of-range indexes are clamped, so an index of 5 with 3 tiles shows the last tile
            // and -1 shows the first.
            val safeTileIndex = tileIndex.coerceIn(0, safeTotalTiles - 1)

            val scaleX = (screenWidth * safeTotalTiles).toFloat() / drawableWidth.toFloat()
            val scaleY = screenHeight.toFloat() / drawableHeight.toFloat()

            // Escalar para que el total cubra ancho y alto preservando su relacion de aspecto
            val finalScale = maxOf(scaleX, scaleY)

            val matrix = Matrix()
            matrix.setScale(finalScale, finalScale)

            // Desplazamos horizontalmente este fragmento
            val translateX = (-safeTileIndex * screenWidth).toFloat()
            matrix.postTranslate(translateX, 0f)

            imageView.imageMatrix = matrix
        }

        /**
         * Fades showA to opaque, fades both outgoing views to 0 over FADE_MS and brings the
         * incoming backdrop to 0.55. When both outgoing views are already transparent, as for the
         * first item, it sets the end values at once with no animation. The incoming backdrop
         * always starts from 0, matching the reset in present.
         */
        private fun crossfade(showA: View, hideA: View, hideB: View, backdropIn: View, backdropOut: View) {
            showA.visibility = View.VISIBLE

            if (hideA.alpha == 0f && hideB.alpha == 0f) {
                showA.alpha = 1f
                backdropIn.alpha = 0.55f
                return
            }

            ObjectAnimator.ofFloat(showA, "alpha", showA.alpha, 1f).setDuration(FADE_MS).start()
            ObjectAnimator.ofFloat(hideA, "alpha", hideA.alpha, 0f).setDuration(FADE_MS).start()
            ObjectAnimator.ofFloat(hideB, "alpha", hideB.alpha, 0f).setDuration(FADE_MS).start()
            ObjectAnimator.ofFloat(backdropIn, "alpha", 0f, 0.55f).setDuration(FADE_MS).start()
            ObjectAnimator.ofFloat(backdropOut, "alpha", backdropOut.alpha, 0f).setDuration(FADE_MS).start()
        }



        /**
         * With the backdrop off the view is cleared. Otherwise Coil loads a blurred copy of the
         * same URL straight into the view, with no completion callback.
         */
        private fun loadBackdrop(fullUrl: String, enableBackdrop: Boolean, target: ImageView) {
            if (!enableBackdrop) {
                target.setImageDrawable(null)
                return
            }
            imageLoader.enqueue(
                ImageRequest.Builder(this)
                    .data(fullUrl)
                    .target(target)
                    .transformations(BlurTransformation(this, 25, 4))
                    .build()
            )
        }

        /**
         * Replaces any pending advance with one that fires after delayMs. The delays used are 1 s
         * after a failed item, 2 s after an image error, 10 s when nothing is in its schedule, and
         * itemDurationMs once an image is shown.
         */
        private fun scheduleAdvance(delayMs: Long) {
            cancelScheduledAdvance()
            val r = Runnable { advanceNow() }
            main.postDelayed(r, delayMs)
            advanceRunnable = r
        }

        private fun cancelScheduledAdvance() {
            advanceRunnable?.let { main.removeCallbacks(it) }
            advanceRunnable = null
        }

        /**
         * Picks the next item whose schedule allows it now, wrapping around the list, and presents
         * it. Example with 4 items at index 3: it tries 0, then 1 and 2, and last 3 itself. If all
         * 4 fail, guard reaches 4, a status message appears and it tries again in 10 s.
         */
        private fun advanceNow() {
            if (playlist.isEmpty()) return
            var nextIdx = (currentIndex + 1) % playlist.size

            // Saltear items que esten fuera de su ventana temporal
            var guard = 0
            while (guard < playlist.size && !isValidNow(playlist[nextIdx])) {
                nextIdx = (nextIdx + 1) % playlist.size
                guard++
            }
            if (guard >= playlist.size) {
                showStatus("Sin contenido programado para este horario")
                scheduleAdvance(10_000L)
                return
            }
            hideStatus()
            currentIndex = nextIdx
            // Posted, so present runs on a later main-loop turn, outside any player callback that
            // triggered this advance.
            main.post { present(currentIndex) }
        }

        /**
         * Returns true when the item has no schedule fields. days is a comma-separated list where
         * 1 is Monday and 7 is Sunday, and each entry must equal the day string exactly, so
         * "1,3,5" matches a Wednesday. Times are compared as HH:mm:ss strings, which order
         * correctly only in that zero-padded form. At 14:05:00 a window of "09:00:00" to
         * "18:00:00" passes, and both ends are inclusive.
         */
        private fun isValidNow(item: MediaItem): Boolean {
            val start = item.start_time
            val end = item.end_time
            val days = item.days
            if (start == null && end == null && days == null) return true

            val now = Calendar.getInstance()
            // Los dias van de 1=Lunes a 7=Domingo; Calendar.DAY_OF_WEEK usa 1=Domingo..7=Sábado
            if (days != null) {
                val dow = when (now.get(Calendar.DAY_OF_WEEK)) {
                    Calendar.SUNDAY    -> "7"
                    Calendar.MONDAY    -> "1"
                    Calendar.TUESDAY   -> "2"
                    Calendar.WEDNESDAY -> "3"
                    Calendar.THURSDAY  -> "4"
                    Calendar.FRIDAY    -> "5"
                    Calendar.SATURDAY  -> "6"
                    else -> ""
                }
                if (dow !in days.split(",")) return false
            }
            if (start != null || end != null) {
                val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)
                val hms = fmt.format(now.time)
                if (start != null && hms < start) return false
                if (end != null && hms > end) return false
            }
            return true
        }

        // ── Status overlay ─────────────────────────────────────────────────

        private fun showStatus(msg: String) {
            // The overlay sits above both slots, so whatever was last shown stays under the
            // message.
            b.txtStatus.text = msg
            b.txtStatus.visibility = View.VISIBLE
        }

        private fun hideStatus() {
            b.txtStatus.visibility = View.GONE
        }

        // ── Lifecycle ──────────────────────────────────────────────────────

        override fun onResume() {
            super.onResume()
            // Restores what onPause stopped: a video resumes on the visible slot's player, and an
            // image gets a fresh full itemDurationMs timer.
            enableImmersiveMode()
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            mediaSession?.isActive = true

            if (playlist.isNotEmpty()) {
                val cur = playlist.getOrNull(currentIndex)
                if (cur != null && cur.isVideo) {
                    val exo = if (slotB) playerB else playerA
                    exo.playWhenReady = true
                } else if (cur != null && cur.isImage) {
                    scheduleAdvance(itemDurationMs)
                }
            }
        }

        override fun onPause() {
            super.onPause()
            // Both players pause and all pending timers and transition runnables are removed, so
            // nothing advances while the activity is in the background.
            playerA.playWhenReady = false
            playerB.playWhenReady = false
            cancelScheduledAdvance()
            cancelPendingTransitionRunnables()
        }

        override fun onDestroy() {
            super.onDestroy()
            // Stops the three loops and all pending handler work before releasing the media
            // session and players.
            syncJob?.cancel()
            heartbeatJob?.cancel()
            keepAliveJob?.cancel()
            cancelScheduledAdvance()
            cancelPendingTransitionRunnables()
            try {
                mediaSession?.release()
            } catch (e: Exception) {}
            // Sin sesion iniciada, onCreate termina antes de crear los reproductores
            if (::playerA.isInitialized) playerA.release()
            if (::playerB.isInitialized) playerB.release()
        }

        /** El boton menu del control remoto, o una pulsacion larga de atras, sale del kiosko (logout duro). */
        override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
            if (keyCode == android.view.KeyEvent.KEYCODE_MENU ||
                (keyCode == android.view.KeyEvent.KEYCODE_BACK && event?.isLongPress == true)
            ) {
                kickToLogin()
                // Returning true consumes the key, so the default back or menu handling does not
                // also run.
                return true
            }
            return super.onKeyDown(keyCode, event)
        }
    }
