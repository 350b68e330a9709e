/*
 * Robolectric tests of the home screen, MainActivity, against the local Jellyfin server started by
 * JellyfinStandIn. They cover the rows of resumable, favourite, newest movie and series cards, and
 * the hero, which moves to the next movie every 15 seconds of looper time. They also cover the
 * hero's list and start buttons and a home screen closed before its movies arrive. Each test signs
 * in through the login screen or reopens home from a saved user, then runs the main looper until
 * the expected texts appear.
 */
package de.obledor.grattlerflix

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @get:Rule
    val server = JellyfinStandIn()

    /**
     * Keeps only the ids whose views are visible, in the order given, so a row's unused cards drop
     * out of the result.
     */
    private fun shown(activity: MainActivity, vararg cardIds: Int) =
        cardIds.filter { activity.findViewById<View>(it).visibility == View.VISIBLE }

    /**
     * The bitmap width tells which backdrop the hero shows. The result is null while no bitmap is
     * set.
     */
    private fun backdropWidth(activity: MainActivity) =
        (activity.findViewById<ImageView>(R.id.heroBackdrop).drawable as? BitmapDrawable)?.bitmap?.width

    @Test
    fun rowsShowResumableFavouriteAndNewestItems() {
        val activity = server.signIn()
        val expected = mapOf(
            R.id.continue01Title to "Bergluft", R.id.myList01Title to "Élan",
            R.id.movie01Title to "Sternenfall", R.id.movie02Title to "Élan", R.id.movie03Title to "Bergluft",
            R.id.movie04Title to "7 Tage Regen", R.id.movie05Title to "Abendrot",
            R.id.series01Title to "Hafenlichter", R.id.series02Title to "Waldhaus"
        )
        // All rows are awaited together, because each comes from its own request and they may
        // arrive in any order.
        server.waitFor { expected.all { server.text(activity, it.key) == it.value } }
        // Only the first card is visible in the resumable row and in the list row, so each holds a
        // single item for anna.
        assertEquals(listOf(R.id.continue01), shown(activity, R.id.continue01, R.id.continue02, R.id.continue03, R.id.continue04, R.id.continue05))
        assertEquals(listOf(R.id.myList01), shown(activity, R.id.myList01, R.id.myList02, R.id.myList03, R.id.myList04, R.id.myList05))
        assertNotNull(activity.findViewById<ImageView>(R.id.movie01Poster).drawable)
        assertEquals(listOf(R.id.series01, R.id.series02), shown(activity, R.id.series01, R.id.series02, R.id.series03, R.id.series04, R.id.series05))

        // A card click starts the screen for its type. The movie card goes to DetailsActivity with
        // MOVIE_ID, and the series card goes to SeriesActivity with SERIES_ID.
        activity.findViewById<View>(R.id.movie03).performClick()
        assertEquals(DetailsActivity::class.java.name to "a0000000-0000-0000-0000-000000000003", server.started(activity, "MOVIE_ID"))
        activity.findViewById<View>(R.id.series01).performClick()
        assertEquals(SeriesActivity::class.java.name to "b0000000-0000-0000-0000-000000000001", server.started(activity, "SERIES_ID"))
    }

    @Test
    fun myListRowHidesWithoutFavourites() {
        // ben has no favourites in the server's library.
        val activity = server.signIn("ben", "kino")
        // Waiting for the newest movies first ensures home has loaded before the hidden list row
        // is checked.
        server.waitFor { server.text(activity, R.id.movie01Title).isNotEmpty() }
        server.waitFor { activity.findViewById<View>(R.id.myListScroll).visibility == View.GONE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.myListSectionTitle).visibility)
    }

    @Test
    fun heroShowsNewestMovieThenTheNextAfter15Seconds() {
        val activity = server.signIn()
        server.waitFor { server.text(activity, R.id.heroTitle) == "Sternenfall" }
        assertEquals("2010  •  2h 28min  •  FSK 12  •  Action • Drama", server.text(activity, R.id.heroMeta))
        assertEquals("Eine Pilotin folgt einem Signal bis an den Rand des Sonnensystems.", server.text(activity, R.id.heroDescription))
        assertEquals("＋  MEINE LISTE", server.text(activity, R.id.heroMyList))
        assertEquals(48, backdropWidth(activity))

        // Moving the looper's clock 15 seconds forward runs the hero's scheduled switch without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        server.waitFor { server.text(activity, R.id.heroTitle) == "Élan" }
        assertEquals("2019  •  1h 35min  •  FSK 6  •  Komödie", server.text(activity, R.id.heroMeta))
        assertEquals("Deine persönliche Streamingwelt – Filme, Serien und Empfehlungen.", server.text(activity, R.id.heroDescription))
        assertEquals("✓  IN MEINER LISTE", server.text(activity, R.id.heroMyList))
        assertEquals(24, backdropWidth(activity))
    }

    @Test
    fun heroMyListTogglesFavouriteAndReloadsRow() {
        val activity = server.reopenHome()
        // reopenHome returns before the hero movie is loaded, so the button only reports that the
        // movie is still loading.
        activity.findViewById<View>(R.id.heroMyList).performClick()
        assertEquals("Film wird noch geladen...", ShadowToast.getTextOfLatestToast())

        server.waitFor { server.text(activity, R.id.heroTitle) == "Sternenfall" }
        activity.findViewById<View>(R.id.heroMyList).performClick()
        server.waitFor { server.text(activity, R.id.heroMyList) == "✓  IN MEINER LISTE" }
        assertEquals("Zu deiner Liste hinzugefügt.", ShadowToast.getTextOfLatestToast())
        // The newly added movie comes first in the list row, ahead of the favourite that was
        // already there.
        server.waitFor { server.text(activity, R.id.myList01Title) == "Sternenfall" && server.text(activity, R.id.myList02Title) == "Élan" }

        activity.findViewById<View>(R.id.heroMyList).performClick()
        server.waitFor { server.text(activity, R.id.heroMyList) == "＋  MEINE LISTE" }
        assertEquals("Aus deiner Liste entfernt.", ShadowToast.getTextOfLatestToast())
        // Removing it leaves only the earlier favourite, so the second card is hidden again.
        server.waitFor { server.text(activity, R.id.myList01Title) == "Élan" }
        assertEquals(listOf(R.id.myList01), shown(activity, R.id.myList01, R.id.myList02))
    }

    @Test
    fun heroStartPlaysTheHeroMovieResuming() {
        val activity = server.reopenHome()
        activity.findViewById<View>(R.id.buttonStart).performClick()
        assertEquals("Film wird noch geladen...", ShadowToast.getTextOfLatestToast())

        server.waitFor { server.text(activity, R.id.heroTitle) == "Sternenfall" }
        activity.findViewById<View>(R.id.buttonStart).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        assertEquals("a0000000-0000-0000-0000-000000000001", intent.getStringExtra("MOVIE_ID"))
        // The hero movie is started with RESUME set to true, so the player is asked to continue
        // from a saved position.
        assertEquals(true, intent.getBooleanExtra("RESUME", false))
    }

    @Test
    fun homeClosedBeforeTheMoviesArriveSchedulesNoHero() {
        server.signIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Freezing the server stalls the home requests, so the activity is destroyed while they
        // are still pending.
        server.hold(true)
        activity.findViewById<LinearLayout>(R.id.userContainer).getChildAt(0).performClick()
        controller.pause().stop().destroy()
        server.hold(false)
        // The newest movies' cards are filled after the hero would have started.
        server.waitFor { server.text(activity, R.id.movie01Title) == "Sternenfall" }
        // heroHandler must hold no message with what 0, which shows that no hero switch was
        // scheduled for the destroyed activity.
        assertFalse(activity.heroHandler.hasMessages(0))
    }

    @Test
    fun heroWithASingleMovieKeepsShowingIt() {
        // The path is relative to the working directory, which is the same one JellyfinStandIn
        // starts the server in.
        val library = JSONObject(File("stubs/library.json").readText())
        // Only the first movie entry of the library is kept, so the hero has no other movie to
        // switch to.
        server.startWithMovies(JSONArray().put(library.getJSONArray("movies").getJSONObject(0)))
        val activity = server.signIn()
        server.waitFor { server.text(activity, R.id.heroTitle) == "Sternenfall" }
        // 30 seconds of looper time covers two switch intervals, and the title must still be
        // Sternenfall after both.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        server.waitFor { server.text(activity, R.id.heroTitle) == "Sternenfall" }
    }
}
