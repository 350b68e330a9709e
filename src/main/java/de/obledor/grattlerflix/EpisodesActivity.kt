/*
 * Shows the episodes of one season in a three-column grid and opens a details screen for the
 * episode the user picks. onCreate reads the season id from the launching Intent and closes the
 * screen with a toast if the id is missing or not a UUID. Otherwise loadEpisodes fetches the
 * season and all its episodes on the IO dispatcher, in pages of 100, then passes the list to the
 * adapter on the UI thread. The adapter sets each card's text at once and fetches its thumbnail in
 * a separate coroutine, using the item view's tag to discard images for cards that were rebound.
 * Each network path builds its own client through GrattlerFlixJellyfin.createApi.
 */
package de.obledor.grattlerflix

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.ktor.util.toByteArray
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jellyfin.sdk.api.client.extensions.imageApi
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.api.client.extensions.userLibraryApi
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.BaseItemKind
import org.jellyfin.sdk.model.api.ImageType
import org.jellyfin.sdk.model.api.ItemSortBy

class EpisodesActivity : FragmentActivity() {

    /**
     * Set only after the id parses in onCreate; loadEpisodes reads it and must not run earlier, or
     * the lateinit access throws.
     */
    private lateinit var seasonId: UUID
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: EpisodeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_episodes)

        recyclerView = findViewById(R.id.episodesRecyclerView)
        recyclerView.layoutManager = GridLayoutManager(this, 3)

        // Starts empty so the grid is attached before any data arrives; updateEpisodes later
        // replaces the list.
        adapter = EpisodeAdapter(emptyList())
        recyclerView.adapter = adapter

        // The caller must pass the season as a UUID string under this key.
        val id = intent.getStringExtra("SEASON_ID")

        if (id == null) {
            Toast.makeText(this, "Keine Staffel angegeben.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // UUID.fromString throws on malformed text; the return in the catch leaves onCreate before
        // loadEpisodes can read the still unset seasonId.
        seasonId = try {
            UUID.fromString(id)
        } catch (e: Exception) {
            Toast.makeText(this, "Ungültige Staffel-ID.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        loadEpisodes()
    }

    private fun loadEpisodes() {
        // Network work runs on the IO dispatcher; every view change is sent back to the main
        // thread with runOnUiThread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = GrattlerFlixJellyfin.createApi()

                val user = api.userApi.getCurrentUser().content

                // The season is fetched only so its name can be shown as the screen title.
                val season = api.userLibraryApi.getItem(
                    itemId = seasonId,
                    userId = user.id
                ).content

                val episodes = mutableListOf<BaseItemDto>()

                // With 230 episodes the loop requests offsets 0, 100 and 200 and gets 100, 100 and
                // 30 items, and 30 < 100 ends it. With exactly 200 episodes, a third request
                // returns 0 items and ends it.
                var startIndex = 0
                val limit = 100

                // Page through the season until a page comes back short
                while (true) {
                    val response = api.itemsApi.getItems(
                        userId = user.id,
                        startIndex = startIndex,
                        limit = limit,
                        parentId = seasonId,
                        includeItemTypes = listOf(
                            BaseItemKind.EPISODE
                        ),
                        imageTypes = listOf(
                            ImageType.PRIMARY
                        ),
                        sortBy = listOf(
                            ItemSortBy.INDEX_NUMBER
                        ),
                        recursive = true,
                        imageTypeLimit = 1,
                        enableImageTypes = listOf(
                            ImageType.PRIMARY
                        ),
                        enableUserData = true
                    ).content

                    val items = response.items

                    episodes.addAll(items)

                    Log.d(
                        "GRATTLERFLIX",
                        "Episoden geladen: ${episodes.size}"
                    )

                    if (items.size < limit) {
                        break
                    }

                    startIndex += limit
                }

                Log.d(
                    "GRATTLERFLIX",
                    "🎬 Gesamtzahl Episoden: ${episodes.size}"
                )

                // Setting the title and swapping the adapter data must happen on the main thread.
                runOnUiThread {
                    findViewById<TextView>(R.id.episodesTitle).text =
                        season.name ?: "Episoden"

                    adapter.updateEpisodes(episodes)

                    if (episodes.isNotEmpty()) {
                        // post waits until the grid has laid out its children after the data
                        // change; getChildAt(0) can still be null, hence the safe call.
                        recyclerView.post {
                            recyclerView.getChildAt(0)?.requestFocus()
                        }
                    }
                }

            } catch (e: Exception) {
                // Any failure, including in the user or season request, abandons the whole load,
                // so episodes from earlier pages are never shown.
                Log.e(
                    "GRATTLERFLIX",
                    "❌ Fehler beim Laden der Episoden",
                    e
                )

                runOnUiThread {
                    Toast.makeText(
                        this@EpisodesActivity,
                        "🔴 Episoden konnten nicht geladen werden:\n${e.message ?: "Unbekannter Fehler"}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Declared inner so it can use the activity's runOnUiThread, resources and startActivity.
     */
    inner class EpisodeAdapter(
        private var episodes: List<BaseItemDto>
    ) : RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder>() {

        inner class EpisodeViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {

            val image: ImageView =
                view.findViewById(R.id.episodeImage)

            val title: TextView =
                view.findViewById(R.id.episodeTitle)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): EpisodeViewHolder {

            val view = LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.episode_card,
                    parent,
                    false
                )

            return EpisodeViewHolder(view)
        }

        override fun getItemCount(): Int {
            return episodes.size
        }

        override fun onBindViewHolder(
            holder: EpisodeViewHolder,
            position: Int
        ) {

            val episode = episodes[position]

            // If the server gives no index number, the 1-based position is used, so an unnumbered
            // third card reads E3.
            val episodeNumber =
                episode.indexNumber ?: (position + 1)

            val episodeTitle =
                episode.name ?: "Episode $episodeNumber"

            holder.title.text =
                "E$episodeNumber  $episodeTitle"

            // Recycled holders would otherwise keep showing the previous episode's image until the
            // new one loads.
            holder.image.setImageDrawable(null)

            holder.image.setBackgroundColor(
                Color.rgb(24, 24, 24)
            )

            // Records which episode this holder currently shows; the image callback compares
            // against it before applying a bitmap.
            holder.itemView.tag = episode.id

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val api =
                        GrattlerFlixJellyfin.createApi()

                    // Requests the primary image scaled to fill 360×200 at quality 85.
                    val response =
                        api.imageApi.getItemImage(
                            itemId = episode.id,
                            imageType = ImageType.PRIMARY,
                            quality = 85,
                            fillWidth = 360,
                            fillHeight = 200
                        )

                    val bytes =
                        response.content.toByteArray()

                    val bitmap =
                        BitmapFactory.decodeByteArray(
                            bytes,
                            0,
                            bytes.size
                        )

                    // Bytes that do not decode leave the dark placeholder background in place.
                    if (bitmap == null) {
                        return@launch
                    }

                    // The drawable is built off the main thread; only attaching it to the view is
                    // sent to the UI thread.
                    val drawable =
                        BitmapDrawable(
                            resources,
                            bitmap
                        )

                    runOnUiThread {
                        // Skip if the holder has been rebound to another episode meanwhile
                        if (
                            holder.itemView.tag == episode.id
                        ) {
                            holder.image.setImageDrawable(
                                drawable
                            )
                        }
                    }

                } catch (e: Exception) {
                    // Errors are only logged; the card keeps its placeholder and its title.
                    Log.e(
                        "GRATTLERFLIX",
                        "❌ Episodenbild konnte nicht geladen werden: $episodeTitle",
                        e
                    )
                }
            }

            // The listener is set again on every bind, so a recycled card opens the episode it
            // currently shows.
            holder.itemView.setOnClickListener {
                val intent = Intent(
                    this@EpisodesActivity,
                    EpisodeDetailsActivity::class.java
                )

                intent.putExtra(
                    "EPISODE_ID",
                    episode.id.toString()
                )

                startActivity(intent)
            }
        }

        fun updateEpisodes(
            newEpisodes: List<BaseItemDto>
        ) {
            episodes = newEpisodes
            // Rebinding every row also restarts the thumbnail fetch for each visible card.
            notifyDataSetChanged()
        }
    }
}
