/*
 * Checks the user-choice screen that MainActivity shows when the grattlerflix_users preferences
 * already list users. restartWithSavedUsers gives anna a stored token, lists ben without one,
 * clears the global token and then builds a new activity. A user with a token opens home. A user
 * without a token, or the plus card, opens login. The nav user entry leads back to the choice.
 */
package de.obledor.grattlerflix

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserSelectionTest {

    @get:Rule
    val server = JellyfinStandIn()

    /** Signs anna in once, adds ben without a token, and restarts the app on the user choice. */
    private fun restartWithSavedUsers(): MainActivity {
        val first = server.signIn("anna", "geheim")
        val preferences = first.getSharedPreferences("grattlerflix_users", Context.MODE_PRIVATE)
        // commit writes synchronously, so the activity built two lines later reads both names.
        preferences.edit().putStringSet("users", setOf("anna", "ben")).commit()
        // Clearing the token means the later non-null check can pass only if tapping anna's card
        // restores it.
        GrattlerFlixJellyfin.setAccessToken(null)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun card(activity: MainActivity, text: String): View {
        val container = activity.findViewById<LinearLayout>(R.id.userContainer)
        // Each child is cast to TextView, and first throws unless a card's text matches exactly,
        // so a changed label fails here.
        return (0 until container.childCount).map { container.getChildAt(it) as TextView }
            .first { it.text.toString() == text }
    }

    @Test
    fun savedUserWithTokenOpensHomeAndNavUserReturnsToChoice() {
        val activity = restartWithSavedUsers()
        val container = activity.findViewById<LinearLayout>(R.id.userContainer)
        // Two saved users plus the add card at index 2 give three children.
        assertEquals(3, container.childCount)
        assertEquals("＋\n\nBenutzer", (container.getChildAt(2) as TextView).text.toString())

        card(activity, "👤\n\nanna").performClick()
        assertEquals("👤 anna", server.text(activity, R.id.navUser))
        assertNotNull(GrattlerFlixJellyfin.getAccessToken())

        activity.findViewById<View>(R.id.navUser).performClick()
        assertNotNull(activity.findViewById(R.id.userContainer))
        assertNull(GrattlerFlixJellyfin.getAccessToken())
    }

    @Test
    fun userWithoutTokenAndPlusCardOpenLogin() {
        val activity = restartWithSavedUsers()
        card(activity, "👤\n\nben").performClick()
        assertNotNull(activity.findViewById(R.id.loginButton))

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        GrattlerFlixJellyfin.setAccessToken("alt")
        card(again, "＋\n\nBenutzer").performClick()
        assertNotNull(again.findViewById(R.id.loginButton))
        assertNull(GrattlerFlixJellyfin.getAccessToken())
    }
}
