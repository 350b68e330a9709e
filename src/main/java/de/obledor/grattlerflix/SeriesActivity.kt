/*
 * Shows one series: the series ID from the launching intent is used to fetch the series and its
 * seasons from the Jellyfin server on an IO coroutine, then the title and up to eight season cards
 * are filled on the main thread. Each card gets its title and a click handler that opens
 * EpisodesActivity, and a separate coroutine per card downloads, decodes and attaches that card's
 * poster. onCreate must assign seriesId before loadSeries runs, because the coroutine reads the
 * lateinit field. A failed series load shows a toast, while a failed poster is only logged.
 */
package de.obledor.grattlerflix

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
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

class SeriesActivity : FragmentActivity() {

    /**
     * Assigned once in onCreate; on a missing or malformed extra the activity finishes and returns
     * before anything reads it.
     */
    private lateinit var seriesId: UUID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series)

        val seriesIdRaw = intent.getStringExtra("SERIES_ID")

        if (seriesIdRaw == null) {
            Toast.makeText(this, "Keine Serie angegeben.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // A malformed string makes UUID.fromString throw, and the return skips loadSeries so the
        // uninitialized field is never read.
        seriesId = try {
            UUID.fromString(seriesIdRaw)
        } catch (exception: Exception) {
            Toast.makeText(this, "Ungültige Serien-ID.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        loadSeries()
    }

    private fun loadSeries() {
        // The network calls run on the IO dispatcher, and every view change is posted back through
        // runOnUiThread because views may only be touched on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = GrattlerFlixJellyfin.createApi()
                val user = api.userApi.getCurrentUser().content

                // Serie selbst laden
                val series = api.userLibraryApi.getItem(
                    itemId = seriesId,
                    userId = user.id
                ).content

                // Staffeln dieser Serie laden
                val seasons = api.itemsApi.getItems(
                    userId = user.id,
                    parentId = seriesId,
                    includeItemTypes = listOf(BaseItemKind.SEASON),
                    limit = 50,
                    imageTypes = listOf(ImageType.PRIMARY),
                    sortBy = listOf(ItemSortBy.INDEX_NUMBER),
                    imageTypeLimit = 1,
                    enableImageTypes = listOf(ImageType.PRIMARY),
                    enableImages = true
                ).content.items

                Log.d("GRATTLERFLIX", "Serie: ${series.name}")
                Log.d("GRATTLERFLIX", "Staffeln gefunden: ${seasons.size}")

                // The title and cards are set only after both requests succeed, so an error in
                // either leaves the screen untouched and goes to the toast below.
                runOnUiThread {
                    val titleView = findViewById<TextView>(R.id.seriesTitle)
                    titleView.text = series.name ?: "Serie"

                    loadSeasonCards(seasons)
                }

            } catch (exception: Exception) {
                Log.e("GRATTLERFLIX", "❌ Fehler beim Laden der Serie", exception)

                runOnUiThread {
                    Toast.makeText(
                        this@SeriesActivity,
                        "🔴 Serie konnte nicht geladen werden:\n${exception.message ?: "Unbekannter Fehler"}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun loadSeasonCards(seasons: List<BaseItemDto>) {
        val cardIds = listOf(
            R.id.season01,
            R.id.season02,
            R.id.season03,
            R.id.season04,
            R.id.season05,
            R.id.season06,
            R.id.season07,
            R.id.season08
        )

        // Hides the cards that have no season: with 3 seasons, indices 3 to 7 (season04 to
        // season08) become GONE; with 8 or more the range is empty and nothing is hidden.
        for (index in seasons.size until cardIds.size) {
            val card = findViewById<TextView>(cardIds[index])
            card.visibility = View.GONE
        }

        // At most eight seasons get a card even though up to 50 are fetched. A card is only set
        // visible once its poster loads, so a failed poster leaves its visibility as the layout
        // defines it.
        seasons.take(cardIds.size).forEachIndexed { index, season ->
            val seasonId = season.id
            // A season without a name but with index number 2 becomes "Staffel 2"; with neither,
            // its list position plus one is used, so the first card reads "Staffel 1".
            val seasonName =
                season.name ?: "Staffel ${season.indexNumber ?: (index + 1)}"

            loadSeasonPoster(
                seasonId = seasonId,
                title = seasonName,
                cardId = cardIds[index]
            )
        }
    }

    private fun loadSeasonPoster(
        seasonId: UUID,
        title: String,
        cardId: Int
    ) {
        // The title and the click listener are set at once, so a season whose poster fails still
        // shows its name and opens.
        val seasonCard = findViewById<TextView>(cardId)
        seasonCard.text = title

        seasonCard.setOnClickListener {
            val intent =
                Intent(
                    this@SeriesActivity,
                    EpisodesActivity::class.java
                )

            // The UUID travels as a string under the SEASON_ID key, and the listener captures this
            // card's own seasonId.
            intent.putExtra(
                "SEASON_ID",
                seasonId.toString()
            )

            startActivity(intent)
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = GrattlerFlixJellyfin.createApi()

                // Requests the season's primary image filled to 220 by 300 pixels at quality 90.
                val posterResponse = api.imageApi.getItemImage(
                    itemId = seasonId,
                    imageType = ImageType.PRIMARY,
                    quality = 90,
                    fillWidth = 220,
                    fillHeight = 300
                )

                val imageBytes = posterResponse.content.toByteArray()

                val bitmap = BitmapFactory.decodeByteArray(
                    imageBytes,
                    0,
                    imageBytes.size
                )

                // decodeByteArray returns null for bytes that are not a decodable image; throwing
                // sends this case into the same catch as network errors.
                if (bitmap == null) {
                    throw Exception("Staffelposter konnte nicht dekodiert werden")
                }

                val poster = BitmapDrawable(
                    resources,
                    bitmap
                )

                runOnUiThread {
                    val card = findViewById<TextView>(cardId)

                    card.visibility = View.VISIBLE

                    // Before layout the card's size is still 0, so fixed sizes of 220 by 250 are
                    // used; a laid-out card of 200 by 300 gets a poster of 200 by 246 (300 ×
                    // 0.82).
                    val posterWidth =
                        if (card.width > 0) {
                            card.width
                        } else {
                            220
                        }

                    val posterHeight =
                        if (card.height > 0) {
                            (card.height * 0.82f).toInt()
                        } else {
                            250
                        }

                    // setCompoundDrawables draws with the bounds exactly as set, so they must be
                    // set before the call; the poster goes in the top slot, above the text.
                    poster.setBounds(
                        0,
                        0,
                        posterWidth,
                        posterHeight
                    )

                    card.setCompoundDrawables(
                        null,
                        poster,
                        null,
                        null
                    )

                    card.compoundDrawablePadding = 8
                }

            } catch (exception: Exception) {
                // Only logged, so the card keeps the title and click handler set earlier.
                Log.e(
                    "GRATTLERFLIX",
                    "❌ Staffelposter konnte nicht geladen werden: $title",
                    exception
                )
            }
        }
    }
}
