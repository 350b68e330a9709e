package de.obledor.grattlerflix

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.api.AuthenticateUserByName

suspend fun MainActivity.attemptLogin(
    user: String,
    pass: String,
    status: TextView,
    loginButton: Button,
    password: EditText
) {
    try {
        val api = GrattlerFlixJellyfin.createApi()

        val authData = AuthenticateUserByName(
            username = user,
            pw = pass
        )

        val authResult = api.userApi.authenticateUserByName(authData).content
        val token = authResult.accessToken
        // Later calls in the app read the token from here.
        GrattlerFlixJellyfin.accessToken = token

        // Writes a fresh set copy rather than passing savedUsers itself.
        val updatedUsers = savedUsers.toMutableSet().apply { add(user) }
        preferences.edit()
            .putStringSet("users", updatedUsers)
            .putString("token_$user", token)
            .putString("current_user", user)
            .apply()

        // The check keeps the in-memory list free of duplicate names.
        if (!savedUsers.contains(user)) {
            savedUsers.add(user)
        }

        // Later requests through this client then carry the new token.
        api.update(
            accessToken = token
        )

        runOnUiThread {
            status.text = "🟢 Willkommen bei GrattlerFlix!"
            showHomeScreen()
        }

    } catch (e: Exception) {
        runOnUiThread {
            // Re-enable the button so the user can retry.
            loginButton.isEnabled = true
            status.text = "🔴 Anmeldung fehlgeschlagen"
            // Falls back to a generic text when the exception has no message.
            Toast.makeText(this@attemptLogin, e.message ?: "Unbekannter Fehler", Toast.LENGTH_LONG).show()
            password.requestFocus()
        }
    }
}
