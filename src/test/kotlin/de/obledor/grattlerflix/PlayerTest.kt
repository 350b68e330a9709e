/*
 * Robolectric tests of PlayerActivity against the local Jellyfin server. They cover starting at a
 * saved position, progress and stop reports, leaving while the stream is still loading, streaming
 * with the token, and failed starts. Saved positions are read back in ticks of 100 ns, so a player
 * position of 120_000 ms equals 1_200_000_000 ticks.
 */
package de.obledor.grattlerflix

import android.content.Intent
import android.os.Looper
import androidx.media3.common.Player
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.api.AuthenticateUserByName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    @get:Rule
    val server = JellyfinStandIn()

    private val bergluft = "a0000000-0000-0000-0000-000000000003"

    /**
     * setup runs create, start and resume. RESUME is always put, so each test states whether to
     * continue.
     */
    private fun player(movieId: String?, resume: Boolean): ActivityController<PlayerActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java)
        movieId?.let { intent.putExtra("MOVIE_ID", it) }
        intent.putExtra("RESUME", resume)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    /** Signs anna in through the SDK alone, so that no home screen posts work to the main looper. */
    private fun signInWithoutHome() = runBlocking {
        // The SDK instance must exist before createApi, and no activity here creates it.
        GrattlerFlixJellyfin.initialize(RuntimeEnvironment.getApplication())
        GrattlerFlixJellyfin.setAccessToken(
            GrattlerFlixJellyfin.createApi().userApi
                .authenticateUserByName(AuthenticateUserByName(username = "anna", pw = "geheim")).content.accessToken
        )
    }

    /** The position that the stand-in holds for anna and the item, in ticks. */
    private fun savedTicks(itemId: String): Long = runBlocking {
        // runBlocking turns the suspending SDK call into a plain value, so it can be used inside a
        // waitFor condition.
        GrattlerFlixJellyfin.createApi().itemsApi
            .getItemUserData(UUID.fromString(itemId), UUID.fromString("e0000000-0000-0000-0000-000000000001"))
            .content.playbackPositionTicks
    }

    @Test
    fun resumesAtSavedPositionAndReportsProgressAndStop() {
        server.signIn()
        val controller = player(bergluft, resume = true)
        val activity = controller.get()
        // The player is built only after the stream info has loaded, so it stays null until then.
        server.waitFor { activity.player != null }
        val exoPlayer = activity.player!!
        assertEquals("${server.url}/Items/$bergluft/File", exoPlayer.currentMediaItem?.localConfiguration?.uri.toString())
        // The stand-in has no file for this movie, so nothing plays and the position stays put.
        assertEquals(90_000L, exoPlayer.currentPosition)

        exoPlayer.seekTo(120_000)
        // Ten seconds of looper time let the activity's progress report run. The server then holds
        // 120 s, which is 1_200_000_000 ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        server.waitFor { savedTicks(bergluft) == 1_200_000_000L }

        exoPlayer.seekTo(140_000)
        // Pausing and stopping sends the stop report with the last position and sets player back
        // to null.
        controller.pause().stop()
        server.waitFor { savedTicks(bergluft) == 1_400_000_000L }
        assertEquals(null, activity.player)
    }

    @Test
    fun leftWhileLoadingBuildsNoPlayerAndReturningResumesWhereItStopped() {
        signInWithoutHome()
        server.hold(true)
        // The activity is paused and stopped while the server is frozen, so the load can finish
        // only after the screen has gone to the background.
        val controller = player(bergluft, resume = false).pause().stop()
        val activity = controller.get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        server.hold(false)
        // The load's hand-over to the main thread is the only task that comes.
        val end = System.currentTimeMillis() + 15_000
        // isIdle turns false once the background load posts its result. The loop polls in real
        // time and is bounded to 15 s.
        while (looper.isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        looper.idle()
        // No player and no report show that the late result was dropped.
        assertEquals(null, activity.player)
        assertEquals(emptyList<String>(), server.reports)

        controller.restart().start().resume()
        server.waitFor { activity.player != null }
        // RESUME is false, so the first return starts at 0.
        assertEquals(0L, activity.player!!.currentPosition)
        activity.player!!.seekTo(140_000)
        controller.pause().stop()
        server.waitFor { savedTicks(bergluft) == 1_400_000_000L }
        controller.restart().start().resume()
        server.waitFor { activity.player != null }
        // The second return starts at 140_000 ms although RESUME is still false. This matches the
        // 1_400_000_000 ticks saved by the stop.
        assertEquals(140_000L, activity.player!!.currentPosition)
    }

    @Test
    fun streamsWithTheTokenFromTheStartWithoutResume() {
        server.signIn()
        // This episode begins with a saved position of 20:00, which is 12_000_000_000 ticks.
        val episode = "d0000000-0000-0000-0000-000000000002"
        val activity = player(episode, resume = false).get()
        server.waitFor { activity.player != null }
        // The start report sets the saved 20:00 back to 0.
        server.waitFor { savedTicks(episode) == 0L && server.reports.isNotEmpty() }
        // Each report line holds the request path, the item id and the state, separated by spaces.
        assertEquals("/Sessions/Playing $episode playing", server.reports[0])
        // The stand-in serves the file only with the token header.
        val exoPlayer = activity.player!!
        // READY or ENDED with no player error means the request for the file succeeded.
        server.waitFor { exoPlayer.playbackState == Player.STATE_READY || exoPlayer.playbackState == Player.STATE_ENDED }
        assertEquals(null, exoPlayer.playerError)
    }

    @Test
    fun missingMalformedIdOrNoTokenCloseWithToast() {
        // A missing id and a malformed id both finish in onCreate without any request.
        assertTrue(player(null, true).get().isFinishing)
        assertEquals("Kein Film angegeben.", ShadowToast.getTextOfLatestToast())
        assertTrue(player("film", true).get().isFinishing)
        assertEquals("Ungültige Film-ID.", ShadowToast.getTextOfLatestToast())
        // No one is signed in, because start reset the token. The start request therefore fails,
        // and the activity finishes afterwards.
        val activity = player(bergluft, true).get()
        server.waitFor { activity.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("🔴 Wiedergabe konnte nicht gestartet werden"))
    }
}
