/*
 * Cycles the hero banner through the movies, reposting itself on the activity's handler every 15
 * seconds.
 */
package de.obledor.grattlerflix

import org.jellyfin.sdk.model.api.BaseItemDto

class HeroSlideshowRunnable(
    private val movies: List<BaseItemDto>,
    private var heroIndex: Int,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        if (movies.isEmpty()) return
        // Wraps back to the first movie once the end is passed.
        if (heroIndex >= movies.size) heroIndex = 0
        val movie = movies[heroIndex]
        activity.showHeroMovie(movie.id, movie.name ?: "Unbekannter Film", movie.overview)
        heroIndex++
        activity.heroHandler.postDelayed(this, 15000)
    }
}
