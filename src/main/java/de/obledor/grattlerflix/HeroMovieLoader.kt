/*
 * Fetches one Jellyfin item's details, the current user's favorite flag for it and a wide image,
 * then shows them in the activity's hero section. Network calls run one after another inside a
 * suspend function: item, current user, user data, then the image, with the poster tried when the
 * backdrop request fails. Text pieces are built into finished strings before anything touches the
 * views. The view update runs on the UI thread inside a fade-out/fade-in, and any failure before
 * that point leaves the hero unchanged and is only logged.
 */
package de.obledor.grattlerflix

import android.graphics.BitmapFactory
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import io.ktor.util.toByteArray
import java.util.UUID
import org.jellyfin.sdk.api.client.extensions.imageApi
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.api.client.extensions.userLibraryApi
import org.jellyfin.sdk.model.api.ImageType

/**
 * The constructor's title and overview are used only as fallbacks when the server item lacks a
 * name or description; the activity supplies the views and receives the current hero id.
 */
class HeroMovieLoader(
    private val movieId: UUID,
    private val title: String,
    private val overview: String?,
    private val activity: MainActivity
) {

    /**
     * Has to be called from a coroutine; it returns nothing and reports failure only through the
     * log.
     */
    suspend fun load() {
        try {
            val api = GrattlerFlixJellyfin.createApi()

            // =====================================================
            // ITEM DETAILS
            // =====================================================
            val item = api.userLibraryApi.getItem(movieId).content
            val heroTitle = item.name ?: title

            // =====================================================
            // META BAR (Jahr • Dauer • FSK • Genre)
            // =====================================================
            val metaParts = mutableListOf<String>()

            // Jahr
            item.productionYear?.let {
                metaParts.add(it.toString())
            }

            // Laufzeit (RunTimeTicks → Minuten)
            item.runTimeTicks?.let { ticks ->
                val totalMinutes = ticks / 10_000_000 / 60
                // Ticks are 100-nanosecond units, so 10,000,000 make a second. For example,
                // 81,000,000,000 ticks gives 135 minutes, h=2, m=15, "2h 15min"; 120 minutes gives
                // "2h". A runtime under one minute rounds down to 0 and adds no part.
                if (totalMinutes > 0) {
                    val h = totalMinutes / 60
                    val m = totalMinutes % 60
                    val durationText = when {
                        h > 0 && m > 0 -> "${h}h ${m}min"
                        h > 0          -> "${h}h"
                        else           -> "${m}min"
                    }
                    metaParts.add(durationText)
                }
            }

            // FSK
            item.officialRating?.takeIf { it.isNotBlank() }?.let {
                val fsk = it.trim()
                // The prefix is added only when missing, ignoring case: "12" becomes "FSK 12",
                // "fsk 16" stays as it is.
                metaParts.add(if (fsk.startsWith("FSK", true)) fsk else "FSK $fsk")
            }

            // Genres
            item.genres
                ?.filter { it.isNotBlank() }
                ?.take(2)
                ?.joinToString(" • ")
                ?.takeIf { it.isNotBlank() }
                ?.let { metaParts.add(it) }

            // For example, ["2019", "2h 15min", "FSK 12", "Action • Drama"] gives one line with
            // wide separators; with no parts the result is empty, which later hides the meta view.
            val metaText = metaParts.joinToString("  •  ")

            // =====================================================
            // BESCHREIBUNG (Fallback-sicher)
            // =====================================================
            val heroOverview =
                item.overview?.takeIf { it.isNotBlank() }
                    ?: overview?.takeIf { it.isNotBlank() }
                    ?: "Deine persönliche Streamingwelt – Filme, Serien und Empfehlungen."

            // =====================================================
            // STATUS AUS JELLYFIN
            // =====================================================
            val user = api.userApi.getCurrentUser().content
            // The favorite flag belongs to a user, so the current user's id is fetched first.
            val isFavorite = api.itemsApi.getItemUserData(
                movieId,
                user.id
            ).content.isFavorite

            // =====================================================
            // BILD LADEN – BACKDROP, Poster als Fallback
            // =====================================================
            val imageBytes: ByteArray = try {
                // Any exception here, such as an item without a backdrop, falls back to the
                // primary image at the same size; if that request also throws, the outer catch
                // ends the load.
                val bytes = api.imageApi.getItemImage(
                    itemId = movieId,
                    imageType = ImageType.BACKDROP,
                    fillWidth = 960,
                    fillHeight = 540,
                    quality = 80
                ).content.toByteArray()

                Log.d("GRATTLERFLIX", "Hero BACKDROP geladen: ${bytes.size} Bytes")
                bytes
            } catch (e: Exception) {
                Log.w("GRATTLERFLIX", "BACKDROP fehlgeschlagen – versuche Poster-Fallback", e)

                val posterBytes = api.imageApi.getItemImage(
                    itemId = movieId,
                    imageType = ImageType.PRIMARY,
                    fillWidth = 960,
                    fillHeight = 540,
                    quality = 80
                ).content.toByteArray()

                Log.d("GRATTLERFLIX", "Hero Poster-Fallback geladen: ${posterBytes.size} Bytes")
                posterBytes
            }

            // A null decode result is turned into an exception so the outer catch handles it and
            // no half-updated hero is shown.
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                ?: throw Exception("Hero-Bild konnte nicht dekodiert werden")

            // Views may only be changed on the main thread. The id is set at once, while the old
            // image is still fading out.
            activity.runOnUiThread {

                activity.currentHeroMovieId = movieId

                val heroBackdrop = activity.findViewById<ImageView>(R.id.heroBackdrop)
                val heroTitleView = activity.findViewById<TextView>(R.id.heroTitle)
                val heroMeta = activity.findViewById<TextView>(R.id.heroMeta)
                val heroDescription = activity.findViewById<TextView>(R.id.heroDescription)
                val heroMyList = activity.findViewById<TextView>(R.id.heroMyList)

                // The image is faded out over 300 ms and all content is swapped in the end action,
                // so the change is not seen at full opacity; it is then faded in over 700 ms.
                heroBackdrop.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction {

                        heroBackdrop.setImageBitmap(bitmap)
                        heroTitleView.text = heroTitle

                        // Meta
                        heroMeta.text = metaText
                        // GONE also frees the meta line's space in the layout when there is
                        // nothing to show.
                        heroMeta.visibility =
                            if (metaText.isNotEmpty()) View.VISIBLE else View.GONE

                        // Beschreibung
                        heroDescription.text = heroOverview

                        // Button
                        heroMyList.text =
                            if (isFavorite) "✓  IN MEINER LISTE" else "＋  MEINE LISTE"

                        heroBackdrop.animate()
                            .alpha(1f)
                            .setDuration(700)
                            .start()
                    }
                    .start()
            }

        } catch (e: Exception) {
            // Failures in any network call or in decoding end here, and the hero keeps whatever it
            // showed before.
            Log.e("GRATTLERFLIX", "❌ Hero konnte nicht geladen werden: $title", e)
        }
    }
}
