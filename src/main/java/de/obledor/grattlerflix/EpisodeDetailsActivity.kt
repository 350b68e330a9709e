/*
 * Shows one Jellyfin episode's details and starts its playback. onCreate reads the episode id from
 * the launching intent and closes the screen if the id is missing or malformed. Only after that
 * does loadEpisode fetch the current user and the episode on an IO coroutine. It then fills the
 * title, the description and the play button on the UI thread, and loads the poster image in a
 * separate step. savedPositionMs decides whether the button opens the resume dialog, and
 * startEpisode passes the id and a resume flag to PlayerActivity.
 */
package de.obledor.grattlerflix

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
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
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.ImageType

class EpisodeDetailsActivity : FragmentActivity() {

    private lateinit var episodeId: UUID
    /**
     * Saved position in milliseconds. It is written on the IO thread by loadEpisode and read later
     * by the button label, the click handler and the dialog. A value of 0 selects plain playback
     * from the start.
     */
    private var savedPositionMs: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_episode_details)

        val id = intent.getStringExtra("EPISODE_ID")
        if (id == null) {
            Toast.makeText(this, "Keine Episode angegeben.", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // UUID.fromString throws on malformed text. Finishing and returning here means loadEpisode
        // never runs with episodeId uninitialized.
        try {
            episodeId = UUID.fromString(id)
        } catch (e: Exception) {
            Toast.makeText(this, "Ungültige Episode-ID.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        loadEpisode()
    }

    private fun loadEpisode() {
        // Network calls run off the main thread, so every view change is posted back through
        // runOnUiThread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = GrattlerFlixJellyfin.createApi()
                val userId = api.userApi.getCurrentUser().content.id
                val episode: BaseItemDto = api.userLibraryApi.getItem(episodeId, userId).content

                // Playback position is given in 100 ns ticks
                val playbackPos = episode.userData?.playbackPositionTicks ?: 0L
                // One millisecond is 10,000 ticks, so 36,000,000,000 ticks becomes 3,600,000 ms,
                // which is one hour.
                savedPositionMs = playbackPos / 10_000

                runOnUiThread {
                    findViewById<TextView>(R.id.episodeDetailTitle).text =
                        episode.name ?: "Episode"

                    findViewById<TextView>(R.id.episodeDetailOverview).text =
                        episode.overview ?: "Keine Beschreibung verfügbar."

                    val playButton = findViewById<Button>(R.id.episodeDetailPlayButton)
                    if (savedPositionMs > 0L) {
                        playButton.text = "▶  FORTSETZEN – ${formatTime(savedPositionMs)}"
                    } else {
                        playButton.text = "▶  ABSPIELEN"
                    }
                    playButton.setOnClickListener {
                        // savedPositionMs is read when the button is clicked, not when the
                        // listener is set.
                        if (savedPositionMs > 0L) showResumeDialog() else startEpisode(resume = false)
                    }
                }

                // The image request has its own try block, so a failed poster is only logged and
                // the title and description stay shown.
                try {
                    val imageBytes = api.imageApi.getItemImage(
                        itemId     = episodeId,
                        imageType  = ImageType.PRIMARY,
                        quality    = 90,
                        fillWidth  = 500,
                        fillHeight = 280
                    ).content.toByteArray()
                    val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                    // decodeByteArray returns null for bytes it cannot decode, and in that case
                    // the poster view is left unchanged.
                    if (bitmap != null) {
                        val drawable = BitmapDrawable(resources, bitmap)
                        runOnUiThread {
                            findViewById<ImageView>(R.id.episodeDetailPoster).setImageDrawable(drawable)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("GRATTLERFLIX", "❌ Episodenbild konnte nicht geladen werden", e)
                }

            } catch (e: Exception) {
                // Any failure while fetching the user or the episode lands here. The layout's
                // default texts stay, and no play listener is attached.
                Log.e("GRATTLERFLIX", "❌ Episode konnte nicht geladen werden", e)
                runOnUiThread {
                    Toast.makeText(
                        this@EpisodeDetailsActivity,
                        "🔴 Episode konnte nicht geladen werden:\n${e.message ?: "Unbekannter Fehler"}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun showResumeDialog() {
        AlertDialog.Builder(this)
            .setTitle("Episode fortsetzen?")
            .setMessage("Du hast diese Episode bereits bis ${formatTime(savedPositionMs)} gesehen.")
            .setPositiveButton("▶  FORTSETZEN") { _, _ -> startEpisode(resume = true) }
            .setNegativeButton("↩  VON ANFANG")  { _, _ -> startEpisode(resume = false) }
            .setNeutralButton("ABBRECHEN", null)
            .create()
            .show()
    }

    private fun startEpisode(resume: Boolean) {
        startActivity(Intent(this, PlayerActivity::class.java).apply {
            // The episode id is sent under the MOVIE_ID key, and RESUME carries the caller's
            // choice between resuming and starting over.
            putExtra("MOVIE_ID", episodeId.toString())
            putExtra("RESUME",   resume)
        })
    }

    /**
     * Sub-second parts are truncated. For example, 3,725,000 ms gives 3725 s, which is h=1, m=2,
     * s=5, so "1:02:05". An input of 65,000 ms has no hours and gives "01:05".
     */
    private fun formatTime(ms: Long): String {
        val total = ms / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }
}
