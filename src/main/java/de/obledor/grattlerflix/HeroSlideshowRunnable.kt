package de.obledor.grattlerflix

import kotlin.jvm.internal.Ref
import org.jellyfin.sdk.model.api.BaseItemDto

class HeroSlideshowRunnable(
    private val movies: List<BaseItemDto>,
    private val heroIndex: Ref.IntRef,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        // With no movies it returns without rescheduling, so the slideshow stops.
        if (movies.isEmpty()) return
        // Wraps back to the first movie after the last.
        if (heroIndex.element >= movies.size) heroIndex.element = 0
        val movie = movies[heroIndex.element]
        activity.showHeroMovie(movie.id, movie.name ?: "Unbekannter Film", movie.overview)
        // Advances, then reposts itself to show the next movie in 15 s.
        heroIndex.element++
        activity.heroHandler.postDelayed(this, 15000)
    }
}
