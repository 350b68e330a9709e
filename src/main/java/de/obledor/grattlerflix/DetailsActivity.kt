/*
 * Shows one movie's title, overview and poster from the Jellyfin server, and starts playback of
 * it. onCreate reads and checks the movie id from the intent, wires the play button and only then
 * calls loadMovie, because the coroutine reads movieId. loadMovie fetches everything on an IO
 * thread and hands each view change back to the main thread.
 */
package de.obledor.grattlerflix

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import io.ktor.util.toByteArray
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jellyfin.sdk.api.client.extensions.imageApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.api.client.extensions.userLibraryApi
import org.jellyfin.sdk.model.api.ImageType

class DetailsActivity : FragmentActivity() {

    private lateinit var movieId: UUID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)

        // A missing extra and a string that is not a UUID both end the screen with a toast, before
        // any view is filled or any request is sent.
        val id = intent.getStringExtra("MOVIE_ID")
        if (id == null) {
            Toast.makeText(this, "Kein Film angegeben.", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // UUID.fromString throws IllegalArgumentException for text such as "kein-film", and the
        // catch turns that into the second toast.
        movieId = try {
            UUID.fromString(id)
        } catch (e: Exception) {
            Toast.makeText(this, "Ungültige Film-ID.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // The listener reads movieId only when clicked. It passes the id on as a string under the
        // same "MOVIE_ID" key that this screen reads.
        findViewById<Button>(R.id.detailPlayButton).setOnClickListener {
            startActivity(Intent(this, PlayerActivity::class.java).apply {
                putExtra("MOVIE_ID", movieId.toString())
            })
        }

        loadMovie()
    }

    private fun loadMovie() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = GrattlerFlixJellyfin.createApi()
                // getItem needs a user id, so the current user is fetched first with the token
                // held in GrattlerFlixJellyfin.
                val userId = api.userApi.getCurrentUser().content.id
                val movie = api.userLibraryApi.getItem(movieId, userId).content

                // Title and overview are posted before the poster request starts, so the text
                // appears even when the image is slow or fails.
                runOnUiThread {
                    findViewById<TextView>(R.id.detailTitle).text = movie.name ?: "Film"
                    findViewById<TextView>(R.id.detailOverview).text =
                        movie.overview ?: "Keine Beschreibung verfügbar."
                }

                // The server is asked for the primary image, filled to 300 by 400 pixels at
                // quality 90.
                val imageBytes = api.imageApi.getItemImage(
                    itemId = movieId,
                    imageType = ImageType.PRIMARY,
                    quality = 90,
                    fillWidth = 300,
                    fillHeight = 400
                ).content.toByteArray()
                val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                // decodeByteArray returns null for bytes it cannot read. In that case the poster
                // stays empty and no error is shown.
                if (bitmap != null) {
                    runOnUiThread {
                        findViewById<ImageView>(R.id.detailPoster).setImageBitmap(bitmap)
                    }
                }
            } catch (e: Exception) {
                // A failure in any of the three requests or in the decoding ends here. It is
                // logged and shown as a toast, with a fixed text when the exception has no
                // message.
                Log.e("GRATTLERFLIX", "❌ Film konnte nicht geladen werden", e)
                runOnUiThread {
                    Toast.makeText(
                        this@DetailsActivity,
                        "🔴 Film konnte nicht geladen werden:\n${e.message ?: "Unbekannter Fehler"}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }
}
