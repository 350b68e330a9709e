/*
 * Shows a five-column grid of Jellyfin movies or series with an A–Z letter bar for filtering,
 * built for remote-control focus navigation. onCreate picks the item kind from the MEDIA_TYPE
 * extra, builds the letter bar and grid layout, then loadMedia fetches every item page by page on
 * an IO coroutine. Back on the main thread it stores the list in allItems and creates
 * mediaAdapter. filterByLetter reads allItems and hands a subset to that adapter, so it does
 * nothing until loading has finished. Choosing an item opens DetailsActivity or SeriesActivity,
 * depending on mediaType.
 */
package de.obledor.grattlerflix

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.Normalizer
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.BaseItemKind
import org.jellyfin.sdk.model.api.ImageType
import org.jellyfin.sdk.model.api.ItemSortBy

class MediaGridActivity : FragmentActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var mediaAdapter: MediaGridAdapter

    private lateinit var titleText: TextView
    private lateinit var subtitleText: TextView
    private lateinit var alphabetContainer: LinearLayout

    /**
     * Stays MOVIE unless the extra is exactly "SERIES". A missing extra or a different casing such
     * as "series" also gives MOVIE.
     */
    private var mediaType = BaseItemKind.MOVIE
    /**
     * The full unfiltered list. Every filter starts from it, so picking another letter never
     * narrows an already filtered result.
     */
    private var allItems = listOf<BaseItemDto>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_grid)

        recyclerView = findViewById(R.id.mediaRecyclerView)
        titleText = findViewById(R.id.mediaGridTitle)
        subtitleText = findViewById(R.id.mediaGridSubtitle)
        alphabetContainer = findViewById(R.id.alphabetContainer)

        val intentType = intent.getStringExtra("MEDIA_TYPE")
        mediaType = if (intentType == "SERIES")
            BaseItemKind.SERIES
        else
            BaseItemKind.MOVIE

        if (mediaType == BaseItemKind.MOVIE) {
            titleText.text = "FILME"
            subtitleText.text = "FILMBIBLIOTHEK"
        } else {
            titleText.text = "SERIEN"
            subtitleText.text = "SERIENBIBLIOTHEK"
        }

        // The letter bar is built before any media arrives, so the "#" button holds focus while
        // loading runs.
        createAlphabet()

        recyclerView.layoutManager = GridLayoutManager(this, 5)

        loadMedia()
    }

    private fun createAlphabet() {
        // Clearing first keeps a repeated call from adding a second set of buttons.
        alphabetContainer.removeAllViews()

        val letters = listOf(
            "#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z"
        )

        letters.forEach { letter ->
            val button = TextView(this).apply {
                text = letter
                textSize = 15f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                isFocusable = true
                isClickable = true

                // Sizes are given in dp and converted. At density 2.0 each button is 76 by 56 px
                // with a 2 px gap below.
                val params = LinearLayout.LayoutParams(
                    dp(38),
                    dp(28)
                )
                params.bottomMargin = dp(1)
                layoutParams = params

                setBackgroundResource(R.drawable.media_card_background)
                foreground = getDrawable(R.drawable.card_focus_foreground)

                setOnClickListener {
                    filterByLetter(letter)
                }

                // Scaling and raising the focused letter is the only cue showing which button a
                // D-pad user is on.
                setOnFocusChangeListener { view, hasFocus ->
                    if (hasFocus) {
                        view.animate()
                            .scaleX(1.10f)
                            .scaleY(1.10f)
                            .setDuration(120)
                            .start()

                        view.elevation = 10f
                    } else {
                        view.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setDuration(120)
                            .start()

                        view.elevation = 0f
                    }
                }
            }

            alphabetContainer.addView(button)
        }

        // Puts initial focus on "#" so remote input starts in the letter bar.
        alphabetContainer.getChildAt(0)?.requestFocus()
    }

    private fun filterByLetter(letter: String) {
        // Nothing to filter until the media list has been loaded
        if (!::mediaAdapter.isInitialized) return

        // "#" matches names whose first non-blank character is a digit. Null or blank names match
        // no button, and neither do names starting with other symbols.
        val filtered = if (letter == "#") {
            allItems.filter {
                it.name?.trim()?.firstOrNull()?.isDigit() == true
            }
        } else {
            allItems.filter {
                val firstChar = it.name?.trim()?.firstOrNull()

                // The first character is folded before comparing. For example, "Élan" gives 'É'
                // and then "E", and "Ärger" gives "A".
                firstChar?.let { char ->
                    normalizeFirstLetter(char) == letter
                } == true
            }
        }

        mediaAdapter.updateItems(filtered)

        // The nested posts wait for layouts. The first waits for the updated adapter to be laid
        // out before scrolling, and the second waits for the scroll so that position 0 has a view
        // to focus. With an empty result, findViewByPosition returns null and focus stays put.
        recyclerView.post {
            recyclerView.layoutManager?.scrollToPosition(0)

            // Direkt auf ersten Mediencontainer springen
            recyclerView.post {
                recyclerView.layoutManager
                    ?.findViewByPosition(0)
                    ?.requestFocus()
            }
        }
    }

    private fun normalizeFirstLetter(char: Char): String {
        // NFD splits an accented letter into its base letter plus combining marks, and the regex
        // strips those marks. 'ß' has no decomposition, but uppercasing turns it into "SS", so it
        // files under "S".
        val withoutAccents = Normalizer.normalize(
            char.toString(),
            Normalizer.Form.NFD
        ).replace(
            Regex("\\p{InCombiningDiacriticalMarks}+"),
            ""
        )

        return withoutAccents
            .uppercase(Locale.GERMAN)
            .firstOrNull()
            ?.toString()
            ?: ""
    }

    private fun loadMedia() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = GrattlerFlixJellyfin.createApi()
                val user = api.userApi.getCurrentUser().content

                val itemsList = mutableListOf<BaseItemDto>()
                val pageSize = 100
                var startIndex = 0

                // Paging stops when a page returns fewer than 100 items. For 250 items that means
                // pages of 100, 100 and 50 at startIndex 0, 100 and 200. For exactly 200 items, a
                // third request returns an empty page.
                while (true) {
                    val page = api.itemsApi.getItems(
                        userId = user.id,
                        includeItemTypes = listOf(mediaType),
                        imageTypes = listOf(ImageType.PRIMARY),
                        sortBy = listOf(ItemSortBy.SORT_NAME),
                        startIndex = startIndex,
                        limit = pageSize,
                        enableUserData = true,
                        enableImages = true
                    ).content

                    itemsList.addAll(page.items)

                    if (page.items.size < pageSize) {
                        break
                    }

                    startIndex += pageSize
                }

                // The adapter is created only after every page has arrived. Until then
                // mediaAdapter stays uninitialized, which is why filterByLetter checks it.
                withContext(Dispatchers.Main) {
                    allItems = itemsList

                    mediaAdapter = MediaGridAdapter(allItems) { item ->
                        if (mediaType == BaseItemKind.MOVIE) {
                            val intent = Intent(this@MediaGridActivity, DetailsActivity::class.java)
                            intent.putExtra("MOVIE_ID", item.id.toString())
                            startActivity(intent)
                        } else {
                            val intent = Intent(this@MediaGridActivity, SeriesActivity::class.java)
                            intent.putExtra("SERIES_ID", item.id.toString())
                            startActivity(intent)
                        }
                    }

                    recyclerView.adapter = mediaAdapter

                    // Moves focus from the letter bar to the first card once loaded. With an empty
                    // library, focus stays on the letter bar.
                    if (allItems.isNotEmpty()) {
                        recyclerView.post {
                            recyclerView.layoutManager
                                ?.findViewByPosition(0)
                                ?.requestFocus()
                        }
                    }
                }

            } catch (e: Exception) {

                // A failure on any request discards the pages already collected. No adapter is set
                // and the grid stays empty.
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@MediaGridActivity,
                        "Fehler beim Laden:\n${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }

                Log.e("GRATTLERFLIX", "❌ Fehler beim Laden der Medien", e)
            }
        }
    }

    /**
     * The conversion truncates toward zero. For example, 1 dp at density 1.5 gives 1 px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

}
