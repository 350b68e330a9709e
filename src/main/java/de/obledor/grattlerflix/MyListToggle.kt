/*
 * Flips the current user's favorite flag on a movie. It reads the user and that item's user data,
 * then calls unmark or mark accordingly. On the UI thread it updates the hero list button, shows a
 * toast and reloads the list. Failures show a toast and are logged.
 */
package de.obledor.grattlerflix

import android.util.Log
import android.widget.TextView
import android.widget.Toast
import java.util.UUID
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.api.client.extensions.userLibraryApi

suspend fun MainActivity.toggleMyList(movieId: UUID) {
    try {
        val api = GrattlerFlixJellyfin.createApi()
        val user = api.userApi.getCurrentUser().content
        val userData = api.itemsApi.getItemUserData(
            itemId = movieId,
            userId = user.id
        ).content

        // A null flag counts as not favorite, so the item is then marked.
        val isFavorite = userData.isFavorite == true

        if (isFavorite) {
            api.userLibraryApi.unmarkFavoriteItem(
                itemId = movieId,
                userId = user.id
            )
        } else {
            api.userLibraryApi.markFavoriteItem(
                itemId = movieId,
                userId = user.id
            )
        }

        runOnUiThread {
            // isFavorite still holds the state before the toggle, so the label shows the new
            // state: an item that was a favorite gets the add label again.
            findViewById<TextView>(R.id.heroMyList).text =
                if (isFavorite) "＋  MEINE LISTE" else "✓  IN MEINER LISTE"
            Toast.makeText(
                this@toggleMyList,
                if (isFavorite) "Aus deiner Liste entfernt." else "Zu deiner Liste hinzugefügt.",
                Toast.LENGTH_SHORT
            ).show()

            loadMyList()
        }

    } catch (e: Exception) {
        runOnUiThread {
            Toast.makeText(this@toggleMyList, "🔴 Meine Liste konnte nicht geändert werden.", Toast.LENGTH_SHORT).show()
        }
        Log.e("GRATTLERFLIX", "❌ Fehler bei Meine Liste", e)
    }
}
