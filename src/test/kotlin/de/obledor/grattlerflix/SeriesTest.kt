/*
 * Robolectric tests of the series path. SeriesActivity lists season cards, EpisodesActivity lists
 * a season's episodes, and EpisodeDetailsActivity shows one episode and starts PlayerActivity,
 * with or without resuming. A last test checks that all three screens close with their own toast
 * when the id is missing or malformed.
 */
package de.obledor.grattlerflix

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SeriesTest {

    @get:Rule
    val server = JellyfinStandIn()

    /**
     * The id is put under the given key only when it is not null. setup then runs create, start
     * and resume.
     */
    private fun <T : Activity> open(type: Class<T>, key: String, id: String?): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), type)
        id?.let { intent.putExtra(key, it) }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun seriesShowsSeasonCardsThatOpenEpisodes() {
        server.signIn()
        val activity = open(SeriesActivity::class.java, "SERIES_ID", "b0000000-0000-0000-0000-000000000001")
        val seasons = listOf(R.id.season01, R.id.season02, R.id.season03).map { activity.findViewById<TextView>(it) }
        // compoundDrawables is ordered left, top, right, bottom, so index 1 is the poster shown
        // above each season's name. Waiting for all three means every poster has arrived.
        server.waitFor { seasons.all { it.compoundDrawables[1] != null } }
        assertEquals("Hafenlichter", server.text(activity, R.id.seriesTitle))
        assertEquals(listOf("Staffel 1", "Staffel 2", "Staffel 3"), seasons.map { it.text.toString() })
        // Hafenlichter has three seasons, so the other five of the eight season cards stay hidden.
        for (id in listOf(R.id.season04, R.id.season05, R.id.season06, R.id.season07, R.id.season08)) {
            assertEquals(View.GONE, activity.findViewById<View>(id).visibility)
        }

        seasons[1].performClick()
        // The second card opens the second season's id.
        assertEquals(EpisodesActivity::class.java.name to "c0000000-0000-0000-0000-000000000002", server.started(activity, "SEASON_ID"))

        // Waldhaus' season has no poster: its card still shows its name and opens it.
        val other = open(SeriesActivity::class.java, "SERIES_ID", "b0000000-0000-0000-0000-000000000002")
        // No poster will ever arrive for this season, so the test waits on the card's text
        // instead.
        server.waitFor { server.text(other, R.id.season01) == "Staffel 1" }
        other.findViewById<View>(R.id.season01).performClick()
        assertEquals(EpisodesActivity::class.java.name to "c0000000-0000-0000-0000-000000000004", server.started(other, "SEASON_ID"))
    }

    @Test
    fun episodesInIndexOrderOpenEpisodeDetails() {
        server.signIn()
        val activity = open(EpisodesActivity::class.java, "SEASON_ID", "c0000000-0000-0000-0000-000000000001")
        val grid = activity.findViewById<RecyclerView>(R.id.episodesRecyclerView)
        val titles = { (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.episodeTitle).text.toString() } }
        // Each title is shown as "E", the episode index, two spaces and the name.
        server.waitFor { titles() == listOf("E1  Ankunft", "E2  Nebel", "E3  Sturmflut") }
        assertEquals("Staffel 1", server.text(activity, R.id.episodesTitle))
        server.waitFor { grid.getChildAt(0).findViewById<ImageView>(R.id.episodeImage).drawable != null }

        grid.getChildAt(2).performClick()
        // The third card opens the details of the third episode.
        assertEquals(EpisodeDetailsActivity::class.java.name to "d0000000-0000-0000-0000-000000000003", server.started(activity, "EPISODE_ID"))
    }

    @Test
    fun episodeWithSavedPositionAsksToResume() {
        server.signIn()
        val activity = open(EpisodeDetailsActivity::class.java, "EPISODE_ID", "d0000000-0000-0000-0000-000000000002")
        // The button shows the episode's saved position as minutes and seconds.
        server.waitFor { server.text(activity, R.id.episodeDetailPlayButton) == "▶  FORTSETZEN – 20:00" }
        server.waitFor { activity.findViewById<ImageView>(R.id.episodeDetailPoster).drawable != null }
        assertEquals("Nebel", server.text(activity, R.id.episodeDetailTitle))
        assertEquals("Ein Schiff verschwindet.", server.text(activity, R.id.episodeDetailOverview))

        // The positive answer resumes and the negative one starts over, both with the same episode
        // id.
        for ((button, resume) in listOf(AlertDialog.BUTTON_POSITIVE to true, AlertDialog.BUTTON_NEGATIVE to false)) {
            activity.findViewById<View>(R.id.episodeDetailPlayButton).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Episode fortsetzen?", shadowOf(dialog).title)
            dialog.getButton(button).performClick()
            // peekNextStartedActivity leaves the intent in place, so the next line can still take
            // it.
            server.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals("d0000000-0000-0000-0000-000000000002", intent.getStringExtra("MOVIE_ID"))
            // The default is the opposite of the expected value, so a missing RESUME extra fails
            // this check.
            assertEquals(resume, intent.getBooleanExtra("RESUME", !resume))
        }
    }

    @Test
    fun episodeWithoutPositionPlaysFromStart() {
        server.signIn()
        val activity = open(EpisodeDetailsActivity::class.java, "EPISODE_ID", "d0000000-0000-0000-0000-000000000001")
        server.waitFor { server.text(activity, R.id.episodeDetailPlayButton) == "▶  ABSPIELEN" && server.text(activity, R.id.episodeDetailTitle) == "Ankunft" }
        activity.findViewById<View>(R.id.episodeDetailPlayButton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        // The default is true, so a missing RESUME extra also fails here.
        assertEquals(false, intent.getBooleanExtra("RESUME", true))
    }

    @Test
    fun missingOrMalformedIdsCloseWithToast() {
        val screens = listOf(
            Triple(SeriesActivity::class.java, "SERIES_ID", listOf("Keine Serie angegeben.", "Ungültige Serien-ID.")),
            Triple(EpisodesActivity::class.java, "SEASON_ID", listOf("Keine Staffel angegeben.", "Ungültige Staffel-ID.")),
            Triple(EpisodeDetailsActivity::class.java, "EPISODE_ID", listOf("Keine Episode angegeben.", "Ungültige Episode-ID."))
        )
        for ((type, key, messages) in screens) {
            // "12345" is not a UUID, so the second case checks the parse failure. Each screen has
            // its own two texts.
            assertTrue(open(type, key, null).isFinishing)
            assertEquals(messages[0], ShadowToast.getTextOfLatestToast())
            assertTrue(open(type, key, "12345").isFinishing)
            assertEquals(messages[1], ShadowToast.getTextOfLatestToast())
        }
    }
}
