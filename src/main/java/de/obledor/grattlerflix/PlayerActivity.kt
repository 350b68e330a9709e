/*
 * Plays one Jellyfin movie in ExoPlayer and reports its playback state to the server. onCreate
 * reads the movie id and resume flag from the intent, and onStart calls loadAndPlay. loadAndPlay
 * fetches the user, file URL, token and saved position on an IO coroutine, then builds the player
 * on the UI thread. Once the player is running, a start report is sent and progressHandler sends a
 * progress report every 10 seconds. onStop cancels the timer, sends a final paused progress report
 * and a stop report, and releases the player. Every report uses the same playSessionId and builds
 * its own API client.
 */
package de.obledor.grattlerflix

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jellyfin.sdk.api.client.extensions.libraryApi
import org.jellyfin.sdk.api.client.extensions.playStateApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.api.client.extensions.userLibraryApi
import org.jellyfin.sdk.model.api.PlayMethod
import org.jellyfin.sdk.model.api.PlaybackOrder
import org.jellyfin.sdk.model.api.PlaybackProgressInfo
import org.jellyfin.sdk.model.api.PlaybackStartInfo
import org.jellyfin.sdk.model.api.PlaybackStopInfo
import org.jellyfin.sdk.model.api.RepeatMode

class PlayerActivity : FragmentActivity() {

    /**
     * Assigned in onCreate; loadAndPlay attaches each newly built player to this view.
     */
    lateinit var playerView: PlayerView
    /**
     * Non-null only from a successful build in loadAndPlay until onStop clears it. The build guard
     * and every report method read it to decide whether to act.
     */
    var player: ExoPlayer? = null
    /**
     * Starts from the RESUME intent extra and is set to true in onStop. A restart therefore
     * resumes even if the activity was opened to play from the beginning.
     */
    var resumePlayback = true
    /**
     * Set only when the intent id parses. On failure the activity is already finishing, and
     * onStart skips loading, so the load path never reads it unset.
     */
    private lateinit var movieId: UUID
    /**
     * Generated once per activity instance, so the reports from every start and stop cycle of this
     * activity share one session id.
     */
    private val playSessionId = UUID.randomUUID().toString()
    /**
     * Bound to the main looper, so the runnable reads the player on the same thread that builds
     * and releases it.
     */
    val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Each run reschedules itself, so the pending post is the only link in the chain. Removing it
     * in onStop ends the chain, and loadAndPlay starts a new one.
     */
    val progressRunnable = object : Runnable {
        override fun run() {
            sendPlaybackProgress()
            progressHandler.postDelayed(this, 10_000)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        playerView = findViewById(R.id.playerView)
        // Defaults to true when the caller sets no RESUME extra.
        resumePlayback = intent.getBooleanExtra("RESUME", true)

        val movieIdString = intent.getStringExtra("MOVIE_ID")
        if (movieIdString == null) {
            Toast.makeText(this, "Kein Film angegeben.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // A malformed string makes UUID.fromString throw. The return then leaves onCreate with
        // movieId unset and the activity finishing.
        movieId = try {
            UUID.fromString(movieIdString)
        } catch (e: Exception) {
            Toast.makeText(this, "Ungültige Film-ID.", Toast.LENGTH_LONG).show()
            finish()
            return
        }
    }

    /**
     * onStop releases the player, so each start loads and builds it again; after a stop it resumes
     * where it stopped.
     */
    override fun onStart() {
        super.onStart()
        if (player == null && !isFinishing) loadAndPlay(movieId)
    }

    private fun loadAndPlay(movieId: UUID) {
        // Network calls run off the main thread. This scope is not tied to the activity's
        // lifecycle, which is why the UI block below checks the player and the lifecycle state
        // again.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val jellyfinApi = GrattlerFlixJellyfin.createApi()
                // The user's id is needed below to read the per-user saved position of the item.
                val user = jellyfinApi.userApi.getCurrentUser().content

                Log.d("GRATTLERFLIX", "--------------------------------")
                Log.d("GRATTLERFLIX", "▶ Starte Wiedergabe")
                Log.d("GRATTLERFLIX", "Film-ID: $movieId")
                Log.d("GRATTLERFLIX", "Benutzer: ${user.name}")
                Log.d("GRATTLERFLIX", "Resume: $resumePlayback")

                val mediaUri = jellyfinApi.libraryApi.getFileUrl(movieId)
                Log.d("GRATTLERFLIX", "Video URL erhalten")

                // The token is not part of the URL and is sent later as a request header. A null
                // or empty token throws here and reaches the outer catch, which shows a toast and
                // finishes.
                val token = GrattlerFlixJellyfin.getAccessToken()
                if (token.isNullOrEmpty()) {
                    throw Exception("Kein Jellyfin-Zugriffstoken vorhanden.")
                }

                // Resume-Position holen
                val movieItem = jellyfinApi.userLibraryApi.getItem(movieId, user.id).content
                // Jellyfin positions are in 100 ns ticks, which is 10,000 ticks per millisecond.
                // For example, 54,000,000,000 ticks becomes 5,400,000 ms (90 minutes). Integer
                // division drops any part of a millisecond. Missing userData gives 0.
                val savedPositionTicks = movieItem.userData?.playbackPositionTicks ?: 0L
                val savedPositionMs = savedPositionTicks / 10_000L
                var startPositionMs = 0L
                // With resume off, the saved position is still read and logged, but playback
                // starts at 0.
                if (resumePlayback) {
                    startPositionMs = savedPositionMs
                }
                Log.d("GRATTLERFLIX", "Gespeicherte Position: $savedPositionMs ms")
                Log.d("GRATTLERFLIX", "Startposition: $startPositionMs ms")

                runOnUiThread {
                    // A stop before this point leaves the player to the next start, and a load
                    // that an earlier one overtook builds none.
                    if (player != null || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        return@runOnUiThread
                    }
                    try {
                        // The default header goes on every request this data source makes, so the
                        // media stream is authorized without a token in the URL.
                        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                            .setDefaultRequestProperties(
                                mapOf("Authorization" to "MediaBrowser Token=$token")
                            )

                        val mediaItem = MediaItem.fromUri(Uri.parse(mediaUri))
                        // Limits audio track selection to at most two channels.
                        val trackSelector = DefaultTrackSelector(this@PlayerActivity).apply {
                            parameters = buildUponParameters()
                                .setMaxAudioChannelCount(2)
                                .build()
                        }

                        val exoPlayerInstance = ExoPlayer.Builder(this@PlayerActivity)
                            .setTrackSelector(trackSelector)
                            .setMediaSourceFactory(DefaultMediaSourceFactory(httpDataSourceFactory))
                            .build()

                        // Set before prepare so that the guard above and the report methods see
                        // this instance.
                        player = exoPlayerInstance
                        playerView.player = exoPlayerInstance

                        exoPlayerInstance.setMediaItem(mediaItem)
                        exoPlayerInstance.prepare()
                        exoPlayerInstance.volume = 1f

                        // A start of 0 means there is no saved position, so no seek is done. The
                        // seek is issued after prepare and is applied once the media loads.
                        if (resumePlayback && startPositionMs > 0L) {
                            exoPlayerInstance.seekTo(startPositionMs)
                            Log.d("GRATTLERFLIX", "⏩ Fortsetzen bei $startPositionMs ms")
                        } else {
                            Log.d("GRATTLERFLIX", "⏮️ Wiedergabe startet bei 0:00")
                        }

                        exoPlayerInstance.playWhenReady = true
                        Log.d("GRATTLERFLIX", "▶ Player erfolgreich gestartet")
                        // Called after playWhenReady is set, so the start report reads it as true.
                        sendPlaybackStart()
                        // The first periodic report comes 10 seconds after start, not immediately.
                        progressHandler.postDelayed(progressRunnable, 10_000)
                    } catch (e: Exception) {
                        Log.e("GRATTLERFLIX", "❌ Fehler beim Erstellen des Players", e)
                        Toast.makeText(
                            this@PlayerActivity,
                            "🔴 Player konnte nicht gestartet werden:\n${e.message ?: "Unbekannter Fehler"}",
                            Toast.LENGTH_LONG
                        ).show()
                        finish()
                    }
                }
            } catch (e: Exception) {
                Log.e("GRATTLERFLIX", "❌ Fehler beim Abrufen der Videodatei", e)
                runOnUiThread {
                    Toast.makeText(
                        this@PlayerActivity,
                        "🔴 Wiedergabe konnte nicht gestartet werden:\n${e.message ?: "Unbekannter Fehler"}",
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
            }
        }
    }

    fun sendPlaybackStart() {
        // Does nothing when no player exists, for example before loading finishes or after onStop.
        val currentPlayer = player ?: return
        val positionMs = currentPlayer.currentPosition
        // Converts ms to Jellyfin ticks. For example, 1,500 ms becomes 15,000,000 ticks.
        val positionTicks = positionMs * 10_000
        // Sent right after prepare, before the player is ready, so playWhenReady tells paused.
        val isPaused = !currentPlayer.playWhenReady

        // The position and pause state are captured on the main thread above, and only those
        // values cross to the IO coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = GrattlerFlixJellyfin.createApi()
                api.playStateApi.reportPlaybackStart(
                    PlaybackStartInfo(
                        canSeek = true,
                        item = null,
                        itemId = movieId,
                        sessionId = null,
                        mediaSourceId = null,
                        audioStreamIndex = null,
                        subtitleStreamIndex = null,
                        isPaused = isPaused,
                        isMuted = false,
                        positionTicks = positionTicks,
                        playbackStartTimeTicks = null,
                        volumeLevel = 100,
                        brightness = null,
                        aspectRatio = null,
                        playMethod = PlayMethod.DIRECT_PLAY,
                        liveStreamId = null,
                        playSessionId = playSessionId,
                        repeatMode = RepeatMode.REPEAT_NONE,
                        playbackOrder = PlaybackOrder.DEFAULT,
                        nowPlayingQueue = null,
                        playlistItemId = null
                    )
                )
                Log.d("GRATTLERFLIX", "🟢 PlaybackStart an Jellyfin gesendet")
            } catch (e: Exception) {
                Log.e("GRATTLERFLIX", "❌ PlaybackStart fehlgeschlagen", e)
            }
        }
    }

    /**
     * Driven by progressRunnable every 10 seconds while a player exists.
     */
    fun sendPlaybackProgress() {
        val currentPlayer = player ?: return
        val positionMs = currentPlayer.currentPosition
        val positionTicks = positionMs * 10_000
        // isPlaying is false while buffering or paused, so both states are reported as paused.
        val isPaused = !currentPlayer.isPlaying

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = GrattlerFlixJellyfin.createApi()
                api.playStateApi.reportPlaybackProgress(
                    PlaybackProgressInfo(
                        canSeek = true,
                        item = null,
                        itemId = movieId,
                        sessionId = null,
                        mediaSourceId = null,
                        audioStreamIndex = null,
                        subtitleStreamIndex = null,
                        isPaused = isPaused,
                        isMuted = false,
                        positionTicks = positionTicks,
                        playbackStartTimeTicks = null,
                        volumeLevel = 100,
                        brightness = null,
                        aspectRatio = null,
                        playMethod = PlayMethod.DIRECT_PLAY,
                        liveStreamId = null,
                        playSessionId = playSessionId,
                        repeatMode = RepeatMode.REPEAT_NONE,
                        playbackOrder = PlaybackOrder.DEFAULT,
                        nowPlayingQueue = null,
                        playlistItemId = null
                    )
                )
                Log.d("GRATTLERFLIX", "💾 Position gespeichert: $positionMs ms")
            } catch (e: Exception) {
                Log.e("GRATTLERFLIX", "❌ PlaybackProgress fehlgeschlagen", e)
            }
        }
    }

    private fun sendPlaybackStop() {
        val currentPlayer = player ?: return
        val position = currentPlayer.currentPosition

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = GrattlerFlixJellyfin.createApi()
                api.playStateApi.reportPlaybackStopped(
                    PlaybackStopInfo(
                        itemId = movieId,
                        sessionId = null,
                        mediaSourceId = null,
                        positionTicks = position * 10_000,
                        liveStreamId = null,
                        playSessionId = playSessionId,
                        failed = false,
                        nextMediaType = null,
                        playlistItemId = null,
                        nowPlayingQueue = null
                    )
                )
                Log.d("GRATTLERFLIX", "🛑 PlaybackStop an Jellyfin gesendet")
            } catch (e: Exception) {
                Log.e("GRATTLERFLIX", "❌ PlaybackStop fehlgeschlagen", e)
            }
        }
    }

    override fun onStop() {
        // Removed first so that no periodic report runs against a player about to be released.
        progressHandler.removeCallbacks(progressRunnable)

        val currentPlayer = player
        if (currentPlayer != null) {
            // Read on the main thread before release. The coroutine then uses only these captured
            // values.
            val positionMs = currentPlayer.currentPosition
            val positionTicks = positionMs * 10_000
            // The server keeps this position, so the next start resumes at it.
            resumePlayback = true

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val api = GrattlerFlixJellyfin.createApi()

                    // The final position goes out as a paused progress report before the stop
                    // report, in one sequential coroutine. If this call throws, the stop report is
                    // not sent.
                    api.playStateApi.reportPlaybackProgress(
                        PlaybackProgressInfo(
                            canSeek = true,
                            item = null,
                            itemId = movieId,
                            sessionId = null,
                            mediaSourceId = null,
                            audioStreamIndex = null,
                            subtitleStreamIndex = null,
                            isPaused = true,
                            isMuted = false,
                            positionTicks = positionTicks,
                            playbackStartTimeTicks = null,
                            volumeLevel = 100,
                            brightness = null,
                            aspectRatio = null,
                            playMethod = PlayMethod.DIRECT_PLAY,
                            liveStreamId = null,
                            playSessionId = playSessionId,
                            repeatMode = RepeatMode.REPEAT_NONE,
                            playbackOrder = PlaybackOrder.DEFAULT,
                            nowPlayingQueue = null,
                            playlistItemId = null
                        )
                    )

                    Log.d("GRATTLERFLIX", "💾 Letzte Position gespeichert: $positionMs ms")

                    // Ends this playSessionId on the server at the same position as the progress
                    // report above.
                    api.playStateApi.reportPlaybackStopped(
                        PlaybackStopInfo(
                            itemId = movieId,
                            sessionId = null,
                            mediaSourceId = null,
                            positionTicks = positionTicks,
                            liveStreamId = null,
                            playSessionId = playSessionId,
                            failed = false,
                            nextMediaType = null,
                            playlistItemId = null,
                            nowPlayingQueue = null
                        )
                    )

                    Log.d("GRATTLERFLIX", "🛑 PlaybackStop an Jellyfin gesendet")
                } catch (e: Exception) {
                    Log.e("GRATTLERFLIX", "❌ Letzte Wiedergabeposition konnte nicht gespeichert werden", e)
                }
            }
        }

        // Release comes after the position capture above. A later onStart builds the player again.
        player?.release()
        // Cleared so that the next onStart passes its null check and builds a new player.
        player = null
        super.onStop()
    }
}
