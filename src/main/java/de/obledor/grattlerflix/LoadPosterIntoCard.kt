/*
 * Fetches a Jellyfin item's primary image and shows it in one of twenty fixed home-screen cards,
 * together with its title, a focus zoom and a click target. The network call and decoding run in
 * the calling coroutine, and only view lookups and changes are posted to the UI thread. The card's
 * resource id selects the matching poster and title child ids. If fetching or decoding fails, the
 * error is logged with the title and the card is not touched.
 */
package de.obledor.grattlerflix

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import io.ktor.util.toByteArray

import java.util.UUID

import org.jellyfin.sdk.api.client.extensions.imageApi
import org.jellyfin.sdk.model.api.ImageType

/**
 * Being an extension on MainActivity lets the body call findViewById, runOnUiThread and
 * startActivity directly; openDetails decides which activity a click opens.
 */
suspend fun MainActivity.loadPosterIntoCard(
    movieId: UUID,
    title: String,
    cardId: Int,
    openDetails: Boolean
) {
    try {
        val api = GrattlerFlixJellyfin.createApi()

        // The server crops and scales the image to fill 300 by 400, a 3:4 portrait, at quality 90;
        // options passed as null are left unset.
        val response = api.imageApi.getItemImage(
            itemId = movieId,
            imageType = ImageType.PRIMARY,
            tag = null,
            format = null,
            maxWidth = null,
            maxHeight = null,
            percentPlayed = null,
            unplayedCount = null,
            width = null,
            height = null,
            quality = 90,
            fillWidth = 300,
            fillHeight = 400,
            blur = null,
            backgroundColor = null,
            foregroundLayer = null
        )

        // Reads the whole response body into memory before decoding.
        val bytes = response.content.toByteArray()
        // decodeByteArray returns null for data it cannot read, and the elvis turns that into an
        // exception so the catch below logs it.
        val bitmap: Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw Exception("Poster konnte nicht dekodiert werden")

        // View changes must happen on the main thread, while this suspend function may be running
        // elsewhere.
        runOnUiThread {
            val card = findViewById<FrameLayout>(cardId)

            // Each card has its own poster and title child views
            val posterId = when (cardId) {
                // For example, continue03 resolves to continue03Poster; the else branch returns
                // only from the lambda, so an unknown card id skips every view update and
                // listener.
                R.id.continue01 -> R.id.continue01Poster
                R.id.continue02 -> R.id.continue02Poster
                R.id.continue03 -> R.id.continue03Poster
                R.id.continue04 -> R.id.continue04Poster
                R.id.continue05 -> R.id.continue05Poster

                R.id.myList01 -> R.id.myList01Poster
                R.id.myList02 -> R.id.myList02Poster
                R.id.myList03 -> R.id.myList03Poster
                R.id.myList04 -> R.id.myList04Poster
                R.id.myList05 -> R.id.myList05Poster

                R.id.movie01 -> R.id.movie01Poster
                R.id.movie02 -> R.id.movie02Poster
                R.id.movie03 -> R.id.movie03Poster
                R.id.movie04 -> R.id.movie04Poster
                R.id.movie05 -> R.id.movie05Poster

                R.id.series01 -> R.id.series01Poster
                R.id.series02 -> R.id.series02Poster
                R.id.series03 -> R.id.series03Poster
                R.id.series04 -> R.id.series04Poster
                R.id.series05 -> R.id.series05Poster

                else -> return@runOnUiThread
            }

            // This mapping lists the same cards as the poster mapping, so a card missing from
            // either one is never shown.
            val titleId = when (cardId) {
                R.id.continue01 -> R.id.continue01Title
                R.id.continue02 -> R.id.continue02Title
                R.id.continue03 -> R.id.continue03Title
                R.id.continue04 -> R.id.continue04Title
                R.id.continue05 -> R.id.continue05Title

                R.id.myList01 -> R.id.myList01Title
                R.id.myList02 -> R.id.myList02Title
                R.id.myList03 -> R.id.myList03Title
                R.id.myList04 -> R.id.myList04Title
                R.id.myList05 -> R.id.myList05Title

                R.id.movie01 -> R.id.movie01Title
                R.id.movie02 -> R.id.movie02Title
                R.id.movie03 -> R.id.movie03Title
                R.id.movie04 -> R.id.movie04Title
                R.id.movie05 -> R.id.movie05Title

                R.id.series01 -> R.id.series01Title
                R.id.series02 -> R.id.series02Title
                R.id.series03 -> R.id.series03Title
                R.id.series04 -> R.id.series04Title
                R.id.series05 -> R.id.series05Title

                else -> return@runOnUiThread
            }

            // Both lookups are scoped to the card, so they only find children inside it.
            val posterImage = card.findViewById<ImageView>(posterId)
            val titleText = card.findViewById<TextView>(titleId)

            posterImage.setImageBitmap(bitmap)
            titleText.text = title
            // The card becomes visible only after its poster and title are set.
            card.visibility = View.VISIBLE

            // Setting the listener again replaces the previous one, so reloading a card does not
            // stack handlers; focus enlarges it by 4.5% over 140 ms and raises it above its
            // neighbours.
            card.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    view.animate()
                        .scaleX(1.045f)
                        .scaleY(1.045f)
                        .setDuration(140)
                        .start()

                    view.elevation = 12f
                } else {
                    view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(140)
                        .start()

                    view.elevation = 0f
                }
            }

            // The click handler captures this call's movieId and openDetails values.
            card.setOnClickListener {
                if (openDetails) {
                    val intent = Intent(this, DetailsActivity::class.java)

                    // The id is passed as a string under MOVIE_ID; series use the SERIES_ID key
                    // instead.
                    intent.putExtra("MOVIE_ID", movieId.toString())

                    startActivity(intent)
                } else {
                    val intent = Intent(this, SeriesActivity::class.java)

                    intent.putExtra("SERIES_ID", movieId.toString())

                    startActivity(intent)
                }
            }
        }

    } catch (e: Exception) {
        // Covers network, body-reading and decode errors alike.
        Log.e("GRATTLERFLIX", "❌ Poster konnte nicht geladen werden: $title", e)
    }
}
