/*
 * Drives MainActivity under Robolectric through its login form. A blank username or a blank
 * password is refused with a status message. Correct credentials store the user name and a
 * per-user token in the grattlerflix_users preferences, put the same token into
 * GrattlerFlixJellyfin and open home. A wrong password ends with a failure status and the button
 * enabled again.
 */
package de.obledor.grattlerflix

import android.content.Context
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @get:Rule
    val server = JellyfinStandIn()

    @Test
    fun firstStartShowsLoginAndRefusesEmptyName() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.loginButton)
        button.performClick()
        assertEquals("Bitte Benutzernamen eingeben.", server.text(activity, R.id.loginStatus))
        assertTrue(button.isEnabled)
    }

    @Test
    fun emptyPasswordIsRefused() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.loginUsername).setText("anna")
        activity.findViewById<Button>(R.id.loginButton).performClick()
        assertEquals("Bitte Passwort eingeben.", server.text(activity, R.id.loginStatus))
    }

    @Test
    fun rightCredentialsStoreUserAndOpenHome() {
        val activity = server.signIn("anna", "geheim")
        assertEquals("👤 anna", server.text(activity, R.id.navUser))
        val preferences = activity.getSharedPreferences("grattlerflix_users", Context.MODE_PRIVATE)
        assertEquals(setOf("anna"), preferences.getStringSet("users", null))
        // The token is stored under the user name with a token_ prefix, which here is token_anna.
        val token = preferences.getString("token_anna", null)
        assertTrue(!token.isNullOrEmpty())
        assertEquals(token, GrattlerFlixJellyfin.getAccessToken())
    }

    @Test
    fun wrongPasswordShowsFailureAndEnablesButton() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.loginUsername).setText("anna")
        activity.findViewById<EditText>(R.id.loginPassword).setText("falsch")
        val button = activity.findViewById<Button>(R.id.loginButton)
        button.performClick()
        // Reading the status only once the button is enabled again ties the check to the end of
        // the attempt rather than to the click.
        server.waitFor { button.isEnabled }
        assertEquals("🔴 Anmeldung fehlgeschlagen", server.text(activity, R.id.loginStatus))
    }
}
