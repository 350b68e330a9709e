/*
 * Robolectric tests of the movie details screen against the local Jellyfin server. One test signs
 * in, checks that the screen is filled and that the player is started. The other opens the screen
 * with a missing id and with a malformed one.
 */
package de.obledor.grattlerflix

import android.content.Intent
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailsTest {

    @get:Rule
    val server = JellyfinStandIn()

    /**
     * A null id leaves the extra out entirely. setup drives the activity through create, start and
     * resume.
     */
    private fun details(movieId: String?): DetailsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailsActivity::class.java)
        movieId?.let { intent.putExtra("MOVIE_ID", it) }
        return Robolectric.buildActivity(DetailsActivity::class.java, intent).setup().get()
    }

    @Test
    fun showsMovieAndPlaysIt() {
        server.signIn()
        val activity = details("a0000000-0000-0000-0000-000000000003")
        // loadMovie sets the poster last, after the title and overview were posted, so once the
        // poster is there the texts are in place too.
        server.waitFor { activity.findViewById<ImageView>(R.id.detailPoster).drawable != null }
        assertEquals("Bergluft", server.text(activity, R.id.detailTitle))
        assertEquals("Zwei Geschwister erben eine Hütte in den Alpen.", server.text(activity, R.id.detailOverview))

        activity.findViewById<View>(R.id.detailPlayButton).performClick()
        assertEquals(PlayerActivity::class.java.name to "a0000000-0000-0000-0000-000000000003", server.started(activity, "MOVIE_ID"))
    }

    @Test
    fun missingOrMalformedMovieIdClosesWithToast() {
        // No sign-in is needed here, because both cases finish in onCreate before any request.
        assertTrue(details(null).isFinishing)
        assertEquals("Kein Film angegeben.", ShadowToast.getTextOfLatestToast())
        assertTrue(details("kein-film").isFinishing)
        assertEquals("Ungültige Film-ID.", ShadowToast.getTextOfLatestToast())
    }
}
