/*
 * Authenticates by user name and password, keeps the token in GrattlerFlixJellyfin and in
 * preferences, then opens the home screen on the UI thread. Any exception instead re-enables the
 * button, shows an error status and toast, and refocuses the password field.
 */
package de.obledor.grattlerflix

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.api.AuthenticateUserByName

suspend fun MainActivity.attemptLogin(
    username: String,
    password: String,
    statusText: TextView,
    loginButton: Button,
    passwordInput: EditText
) {
    try {
        val api = GrattlerFlixJellyfin.createApi()

        val authData = AuthenticateUserByName(
            username = username,
            pw = password
        )

        val authResult = api.userApi.authenticateUserByName(authData).content
        val token = authResult.accessToken
        GrattlerFlixJellyfin.accessToken = token

        // A new set is written, holding all saved users plus this one; the token is stored per
        // user under the key token_<name>.
        val updatedUsers = savedUsers.toMutableSet().apply { add(username) }
        preferences.edit()
            .putStringSet("users", updatedUsers)
            .putString("token_$username", token)
            .putString("current_user", username)
            .apply()

        // Keeps the in-memory user list in step with preferences without adding a duplicate.
        if (!savedUsers.contains(username)) {
            savedUsers.add(username)
        }

        api.update(
            accessToken = token
        )

        runOnUiThread {
            statusText.text = "🟢 Willkommen bei GrattlerFlix!"
            showHomeScreen()
        }

    } catch (e: Exception) {
        runOnUiThread {
            loginButton.isEnabled = true
            statusText.text = "🔴 Anmeldung fehlgeschlagen"
            Toast.makeText(this@attemptLogin, e.message ?: "Unbekannter Fehler", Toast.LENGTH_LONG).show()
            passwordInput.requestFocus()
        }
    }
}
