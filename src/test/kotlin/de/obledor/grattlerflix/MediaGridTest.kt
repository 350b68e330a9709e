/*
 * Robolectric tests of MediaGridActivity for movies and for series. They cover name order,
 * filtering by the letter bar, opening an item, and a library larger than one page. Each grid is
 * built from the intent that the home screen's bar entry starts, so it gets the extras the app
 * itself sends.
 */
package de.obledor.grattlerflix

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaGridTest {

    @get:Rule
    val server = JellyfinStandIn()

    /** Opens the grid from the home bar entry, as the app does. */
    private fun openGrid(navId: Int): MediaGridActivity {
        val home = server.signIn()
        home.findViewById<View>(navId).performClick()
        val intent: Intent = shadowOf(home).nextStartedActivity
        return Robolectric.buildActivity(MediaGridActivity::class.java, intent).setup().get()
    }

    /**
     * Reads only the cards the RecyclerView has laid out, in screen order, not every item in the
     * adapter.
     */
    private fun titles(activity: MediaGridActivity): List<String> {
        val grid = activity.findViewById<RecyclerView>(R.id.mediaRecyclerView)
        return (0 until grid.childCount).map {
            grid.getChildAt(it).findViewById<TextView>(R.id.mediaTitle).text.toString()
        }
    }

    private fun letter(activity: MediaGridActivity, text: String) {
        // first picks the bar entry whose text matches exactly, and throws NoSuchElementException
        // when there is none.
        val bar = activity.findViewById<LinearLayout>(R.id.alphabetContainer)
        (0 until bar.childCount).map { bar.getChildAt(it) as TextView }
            .first { it.text.toString() == text }.performClick()
    }

    @Test
    fun moviesInNameOrderFilteredByLetterAndOpened() {
        val activity = openGrid(R.id.navMovies)
        assertEquals("FILME", server.text(activity, R.id.mediaGridTitle))
        val all = listOf("7 Tage Regen", "Abendrot", "Bergluft", "Eisblau", "Élan", "Sternenfall", "Zugvögel")
        // The expected order puts the title that starts with a digit first, and Élan after
        // Eisblau.
        server.waitFor { titles(activity) == all }

        letter(activity, "E")
        // The E filter also matches Élan, whose first letter carries an accent.
        server.waitFor { titles(activity) == listOf("Eisblau", "Élan") }
        letter(activity, "#")
        // "#" keeps only the title that starts with a digit.
        server.waitFor { titles(activity) == listOf("7 Tage Regen") }

        // After the "#" filter the only card is 7 Tage Regen, so its id is the one expected.
        activity.findViewById<RecyclerView>(R.id.mediaRecyclerView).getChildAt(0).performClick()
        assertEquals(DetailsActivity::class.java.name to "a0000000-0000-0000-0000-000000000004", server.started(activity, "MOVIE_ID"))
    }

    @Test
    fun seriesGridOpensSeries() {
        val activity = openGrid(R.id.navSeries)
        assertEquals("SERIEN", server.text(activity, R.id.mediaGridTitle))
        server.waitFor { titles(activity) == listOf("Hafenlichter", "Waldhaus") }

        activity.findViewById<RecyclerView>(R.id.mediaRecyclerView).getChildAt(1).performClick()
        assertEquals(SeriesActivity::class.java.name to "b0000000-0000-0000-0000-000000000002", server.started(activity, "SERIES_ID"))
    }

    @Test
    fun loadsEveryPageOfALargeLibrary() {
        // 200 movies: two full pages of 100, then an empty one ends the loop.
        val movies = JSONArray()
        for (n in 1..200) {
            // %012d pads n to the 12 digits of the last UUID group, so n = 7 gives
            // "a1000000-0000-0000-0000-000000000007". %03d makes "Film 007" sort before "Film
            // 010".
            movies.put(JSONObject().put("id", "a1000000-0000-0000-0000-%012d".format(n)).put("name", "Film %03d".format(n)))
        }
        server.startWithMovies(movies)

        val activity = openGrid(R.id.navMovies)
        val grid = activity.findViewById<RecyclerView>(R.id.mediaRecyclerView)
        server.waitFor { (grid.adapter?.itemCount ?: 0) > 0 }
        // The first non-empty list must already hold all 200 items, so the grid must not show the
        // movies page by page.
        assertEquals(200, grid.adapter?.itemCount)
        // Because the names are zero-padded, "Film 001" is the first card.
        assertEquals("Film 001", titles(activity).first())
    }
}
