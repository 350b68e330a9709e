/*
 * Drives the app from choosing an account to the home screen, talking to a Jellyfin server through
 * the GrattlerFlixJellyfin helper. Saved accounts live in the private "grattlerflix_users"
 * preferences: a string set "users", one "token_<name>" entry per account, and "current_user" for
 * the active one. Startup goes to the chooser when that set holds names and to the login form when
 * it is empty. Once a token is set, showHomeScreen swaps in the main layout and starts four
 * independent IO coroutines; each fetches the current user and up to five items, hands each item
 * to the poster loader with a fixed card id, and hides unused cards on the main thread. The
 * latest-movies row also feeds a hero slideshow driven by heroHandler, and the Start and My List
 * buttons act on currentHeroMovieId.
 */
package de.obledor.grattlerflix

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import de.obledor.grattlerflix.loadPosterIntoCard as loadPoster
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jellyfin.sdk.api.client.extensions.itemsApi
import org.jellyfin.sdk.api.client.extensions.userApi
import org.jellyfin.sdk.api.client.extensions.userLibraryApi
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.BaseItemKind
import org.jellyfin.sdk.model.api.ImageType
import org.jellyfin.sdk.model.api.ItemSortBy
import org.jellyfin.sdk.model.api.SortOrder

class MainActivity : FragmentActivity() {

    /**
     * Assigned in onCreate before anything reads it; because the property is lateinit, any earlier
     * access throws.
     */
    lateinit var preferences: SharedPreferences
    /**
     * Account names copied from the "users" set, in whatever order the stored set yields them;
     * only loadSavedUsers refills the list.
     */
    val savedUsers = mutableListOf<String>()

    // Hero-Banner
    val heroHandler = Handler(Looper.getMainLooper())
    /**
     * The slideshow step currently posted on heroHandler, or null when none is scheduled; it is
     * kept so stopHeroSlideshow can remove exactly that callback.
     */
    private var heroRunnable: Runnable? = null
    /**
     * The movie id the Start and My List handlers use; while it is null they only show a "still
     * loading" toast.
     */
    var currentHeroMovieId: UUID? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Wichtig: Jellyfin immer zuerst initialisieren.
        // loadResumeMovies(), loadMyList(), loadLatestMovies() und loadLatestSeries() rufen die API auf.
        GrattlerFlixJellyfin.initialize(this)

        // Must come before loadSavedUsers, which reads the account set from these preferences.
        preferences = getSharedPreferences("grattlerflix_users", MODE_PRIVATE)

        loadSavedUsers()
    }

    private fun loadSavedUsers() {
        savedUsers.clear()

        // The platform signature allows null, so the elvis falls back to an empty set; the names
        // are copied into the list, so the stored set itself is left untouched.
        val users = preferences.getStringSet("users", emptySet()) ?: emptySet()
        savedUsers.addAll(users)

        if (savedUsers.isEmpty()) {
            showLoginScreen()
        } else {
            showUserSelection()
        }
    }

    /**
     * Rebuilds the chooser from savedUsers: one focusable card per name, then a final add-account
     * card, in a row that is cleared first so repeated calls do not stack duplicates.
     */
    private fun showUserSelection() {
        setContentView(R.layout.activity_user_selection)

        val container = findViewById<LinearLayout>(R.id.userContainer)
        container.removeAllViews()

        for (username in savedUsers) {
            val userCard = TextView(this).apply {
                text = "👤\n\n$username"
                setTextColor(Color.WHITE)
                textSize = 20f
                gravity = Gravity.CENTER
                background = getDrawable(R.drawable.card_focus)
                isFocusable = true
                isClickable = true

                // These sizes and margins are raw pixels, not dp.
                val params = LinearLayout.LayoutParams(220, 220).apply {
                    setMargins(15, 0, 15, 0)
                }

                layoutParams = params

                // The lambda captures this iteration's name, so each card logs in its own account.
                setOnClickListener {
                    loginSavedUser(username)
                }
            }

            container.addView(userCard)
        }

        val addUserCard = TextView(this).apply {
            text = "＋\n\nBenutzer"
            setTextColor(Color.WHITE)
            textSize = 20f
            gravity = Gravity.CENTER
            background = getDrawable(R.drawable.card_focus)
            isFocusable = true
            isClickable = true

            val params = LinearLayout.LayoutParams(220, 220).apply {
                setMargins(15, 0, 15, 0)
            }

            layoutParams = params

            setOnClickListener {
                // Clears the shared access token so the login form does not start with the
                // previously chosen account still authorised.
                GrattlerFlixJellyfin.setAccessToken(null)
                showLoginScreen()
            }
        }

        container.addView(addUserCard)
        // Focuses the first card, which is the first saved account or, with no names, the add
        // card, so remote or keyboard navigation has a starting point.
        container.getChildAt(0)?.requestFocus()
    }

    private fun loginSavedUser(username: String) {
        // Tokens are keyed per name, so "user1" reads "token_user1"; a missing or empty entry
        // sends the user to the login form instead of the home screen.
        val savedToken = preferences.getString("token_$username", null)

        if (savedToken.isNullOrEmpty()) {
            showLoginScreen()
        } else {
            GrattlerFlixJellyfin.setAccessToken(savedToken)
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so showHomeScreen below already reads this name.
            preferences.edit()
                .putString("current_user", username)
                .apply()

            showHomeScreen()
        }
    }

    /**
     * Shows the login form; the click handler checks both fields locally and contacts the server
     * only when both are filled.
     */
    private fun showLoginScreen() {
        setContentView(R.layout.activity_login)

        val usernameInput = findViewById<EditText>(R.id.loginUsername)
        val passwordInput = findViewById<EditText>(R.id.loginPassword)
        val loginButton = findViewById<Button>(R.id.loginButton)
        val statusText = findViewById<TextView>(R.id.loginStatus)

        usernameInput.requestFocus()

        loginButton.setOnClickListener {
            // The username is trimmed, so input of only spaces counts as empty; the password is
            // taken exactly as typed.
            val username = usernameInput.text.toString().trim()
            val password = passwordInput.text.toString()

            if (username.isEmpty()) {
                statusText.text = "Bitte Benutzernamen eingeben."
                usernameInput.requestFocus()
                return@setOnClickListener
            }

            if (password.isEmpty()) {
                statusText.text = "Bitte Passwort eingeben."
                passwordInput.requestFocus()
                return@setOnClickListener
            }

            // Disabling the button blocks a second submit while the request runs; this method
            // never enables it again and instead hands the button to attemptLogin.
            loginButton.isEnabled = false
            statusText.text = "Anmeldung läuft..."

            // attemptLogin runs on an IO thread, so any change it makes to the passed views has to
            // be posted to the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                attemptLogin(username, password, statusText, loginButton, passwordInput)
            }
        }
    }

    fun showHomeScreen() {
        // The old slideshow must stop before the layout is replaced; otherwise its step stays
        // posted on heroHandler after the hero views it was started for are gone.
        stopHeroSlideshow()

        setContentView(R.layout.activity_main)

        // Falls back to "Benutzer" when no current user has been stored.
        val currentUserName = preferences.getString("current_user", "Benutzer")

        findViewById<TextView>(R.id.navUser).text = "👤 $currentUserName"

        // Going home again rebuilds the whole layout and runs all four loaders again.
        findViewById<TextView>(R.id.navHome).setOnClickListener {
            showHomeScreen()
        }

        findViewById<TextView>(R.id.navMovies).setOnClickListener {

            // MediaGridActivity receives the media kind in the MEDIA_TYPE extra: "MOVIE" here and
            // "SERIES" for the series entry below.
            val intent = Intent(
                this,
                MediaGridActivity::class.java
            )

            intent.putExtra(
                "MEDIA_TYPE",
                "MOVIE"
            )

            startActivity(intent)
        }

        findViewById<TextView>(R.id.navSeries).setOnClickListener {

            val intent = Intent(
                this,
                MediaGridActivity::class.java
            )

            intent.putExtra(
                "MEDIA_TYPE",
                "SERIES"
            )

            startActivity(intent)
        }

        findViewById<TextView>(R.id.navUser).setOnClickListener {
            // Switching account clears only the in-memory token; the saved "token_<name>" entries
            // stay, so picking that account again skips the password.
            GrattlerFlixJellyfin.setAccessToken(null)
            stopHeroSlideshow()
            showUserSelection()
        }

        findViewById<Button>(R.id.buttonStart).setOnClickListener {
            // Copied into a local so the null check and the later use see the same value.
            val movieId = currentHeroMovieId

            if (movieId != null) {
                val intent = Intent(this, PlayerActivity::class.java)
                intent.putExtra("MOVIE_ID", movieId.toString())
                intent.putExtra("RESUME", true)
                startActivity(intent)
            } else {
                Toast.makeText(
                    this,
                    "Film wird noch geladen...",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        findViewById<TextView>(R.id.heroMyList).setOnClickListener {
            val movieId = currentHeroMovieId

            if (movieId == null) {
                Toast.makeText(
                    this,
                    "Film wird noch geladen...",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            // The favourite toggle is a network call, so it runs on an IO coroutine rather than on
            // the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                toggleMyList(movieId)
            }
        }

        // Initial focus lands on the first movie card before any row has loaded.
        findViewById<View>(R.id.movie01).requestFocus()

        // The four loaders run concurrently with no order between them, and each asks the server
        // for the current user on its own.
        loadResumeMovies()
        loadMyList()
        loadLatestMovies()
        loadLatestSeries()
    }

    // Weiterschauen

    private fun loadResumeMovies() {
        // Fills the continue-watching row with up to five partly watched movies. With three
        // results, continue01 to continue03 get posters and continue04 and continue05 are hidden.
        // Any failure is only logged, so the row stays as the layout defines it.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val jellyfin = GrattlerFlixJellyfin.createApi()

                val user = jellyfin.userApi.getCurrentUser().content

                val items = jellyfin.itemsApi.getResumeItems(
                    userId = user.id,
                    limit = 5,
                    enableUserData = true,
                    imageTypeLimit = 1,
                    enableImageTypes = listOf(ImageType.PRIMARY),
                    includeItemTypes = listOf(BaseItemKind.MOVIE),
                    enableImages = true
                ).content.items

                Log.d(
                    "GRATTLERFLIX",
                    "Weiterschauen: ${items.size}"
                )

                val cardIds = listOf(
                    R.id.continue01,
                    R.id.continue02,
                    R.id.continue03,
                    R.id.continue04,
                    R.id.continue05
                )

                // take(5) keeps the index inside the five card ids even if the server returns more
                // items.
                items.take(5).forEachIndexed { index, item ->
                    loadPosterIntoCard(
                        movieId = item.id,
                        title = item.name ?: "Unbekannter Film",
                        cardId = cardIds[index],
                        openDetails = true
                    )
                }

                // View visibility may only be changed on the main thread, so the hiding is posted
                // there.
                runOnUiThread {
                    for (index in items.size until 5) {
                        findViewById<View>(cardIds[index]).visibility =
                            View.GONE
                    }
                }

            } catch (e: Exception) {
                Log.e(
                    "GRATTLERFLIX",
                    "❌ Fehler beim Laden von Weiterschauen",
                    e
                )
            }
        }
    }

    // Meine Liste

    fun loadMyList() {
        // Fills My List with up to five favourite movies, newest added first, searching the whole
        // library recursively.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val jellyfin = GrattlerFlixJellyfin.createApi()

                val user = jellyfin.userApi.getCurrentUser().content

                val items = jellyfin.itemsApi.getItems(
                    userId = user.id,
                    includeItemTypes = listOf(BaseItemKind.MOVIE),
                    imageTypes = listOf(ImageType.PRIMARY),
                    enableUserData = true,
                    imageTypeLimit = 1,
                    enableImageTypes = listOf(ImageType.PRIMARY),
                    sortBy = listOf(ItemSortBy.DATE_CREATED),
                    sortOrder = listOf(SortOrder.DESCENDING),
                    recursive = true,
                    limit = 5,
                    isFavorite = true,
                    enableImages = true
                ).content.items

                Log.d(
                    "GRATTLERFLIX",
                    "Meine Liste: ${items.size}"
                )

                val cardIds = listOf(
                    R.id.myList01,
                    R.id.myList02,
                    R.id.myList03,
                    R.id.myList04,
                    R.id.myList05
                )

                // The section title and scroll row appear only when favourites exist, and all five
                // cards are set to GONE here; showing a filled card again is left to the poster
                // loader started below.
                runOnUiThread {
                    val sectionTitle =
                        findViewById<TextView>(R.id.myListSectionTitle)

                    val sectionScroll =
                        findViewById<View>(R.id.myListScroll)

                    val hasFavorites = items.isNotEmpty()

                    sectionTitle.visibility =
                        if (hasFavorites) View.VISIBLE else View.GONE

                    sectionScroll.visibility =
                        if (hasFavorites) View.VISIBLE else View.GONE

                    for (cardId in cardIds) {
                        findViewById<View>(cardId).visibility = View.GONE
                    }
                }

                items.take(5).forEachIndexed { index, item ->
                    loadPosterIntoCard(
                        movieId = item.id,
                        title = item.name ?: "Unbekannter Film",
                        cardId = cardIds[index],
                        openDetails = true
                    )
                }

            } catch (e: Exception) {
                Log.e(
                    "GRATTLERFLIX",
                    "❌ Fehler beim Laden von Meine Liste",
                    e
                )
            }
        }
    }

    // Filme

    private fun loadLatestMovies() {
        // Loads the five newest movies, ungrouped, for both the movie row and the hero banner;
        // unlike the other rows, a failure here also shows a long toast with the error message.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val jellyfin = GrattlerFlixJellyfin.createApi()
                val user = jellyfin.userApi.getCurrentUser().content

                Log.d("GRATTLERFLIX", "Benutzer: ${user.name}")

                val response = jellyfin.userLibraryApi.getLatestMedia(
                    userId = user.id,
                    includeItemTypes = listOf(BaseItemKind.MOVIE),
                    enableImages = true,
                    imageTypeLimit = 1,
                    enableImageTypes = listOf(ImageType.PRIMARY),
                    limit = 5,
                    groupItems = false
                ).content

                Log.d("GRATTLERFLIX", "Filme gefunden: ${response.size}")

                // With no movies the hero area is left unchanged. The slideshow starts on the main
                // thread, and not once the activity is destroyed, as onDestroy stops it only once.
                if (response.isNotEmpty()) {
                    runOnUiThread { if (!isDestroyed) startHeroSlideshow(response) }
                }

                val cardIds = listOf(
                    R.id.movie01,
                    R.id.movie02,
                    R.id.movie03,
                    R.id.movie04,
                    R.id.movie05
                )

                response.take(5).forEachIndexed { index, item ->
                    loadPosterIntoCard(
                        movieId = item.id,
                        title = item.name ?: "Unbekannter Film",
                        cardId = cardIds[index],
                        openDetails = true
                    )
                }

                runOnUiThread {
                    // With two movies, indices 2 to 4 run, which hides movie03 to movie05; with
                    // five movies the range is empty.
                    for (index in response.size until 5) {
                        findViewById<View>(cardIds[index]).visibility =
                            View.GONE
                    }
                }

                Log.d("GRATTLERFLIX", "🎬 Filmladen abgeschlossen")

            } catch (e: Exception) {
                Log.e("GRATTLERFLIX", "❌ Allgemeiner Fehler beim Laden der Filme", e)

                runOnUiThread {
                    Toast.makeText(
                        this@MainActivity,
                        "🔴 Filme konnten nicht geladen werden:\n${e.message ?: "Unbekannter Fehler"}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    // Hero

    private fun startHeroSlideshow(movies: List<BaseItemDto>) {
        // Only one slideshow step may be pending, so any earlier one is removed before a new one
        // starts.
        stopHeroSlideshow()

        // An empty list returns with nothing scheduled, since the stop above has already cleared
        // any old step.
        if (movies.isEmpty()) return

        var heroIndex = 0

        val firstMovie = movies[heroIndex]
        // The first movie is shown at once rather than after the first delay.
        showHeroMovie(
            movieId = firstMovie.id,
            title = firstMovie.name ?: "Unbekannter Film",
            overview = firstMovie.overview
        )

        // The runnable starts from the second movie, because the first is already on screen.
        heroIndex = 1

        // Runs on the main looper and posts itself again every 15 seconds, advancing heroIndex on
        // each run. With five movies, movie 0 shows at once, then 1, 2, 3, 4, 0, 1 and so on, one
        // step every 15 seconds.
        heroRunnable = HeroSlideshowRunnable(movies, heroIndex, this)

        // The first step fires after 15000 ms; the non-null assertion holds because the field was
        // assigned just above.
        heroHandler.postDelayed(
            heroRunnable!!,
            15000
        )
    }

    /**
     * Loads one movie's details into the hero area through HeroMovieLoader on a fresh IO
     * coroutine; each call starts its own coroutine, and earlier ones are not cancelled.
     */
    fun showHeroMovie(
        movieId: UUID,
        title: String,
        overview: String?
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            HeroMovieLoader(
                movieId = movieId,
                title = title,
                overview = overview,
                activity = this@MainActivity
            ).load()
        }
    }

    private fun stopHeroSlideshow() {
        // Removing the callback drops the pending step from the main looper's queue, and clearing
        // the field makes a second call do nothing.
        heroRunnable?.let {
            heroHandler.removeCallbacks(it)
        }

        heroRunnable = null
    }

    // Serien

    private fun loadLatestSeries() {
        // Fills the series row the same way as the movie row but passes openDetails as false; the
        // series id travels in the movieId parameter.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val jellyfin = GrattlerFlixJellyfin.createApi()
                val user = jellyfin.userApi.getCurrentUser().content

                val response = jellyfin.userLibraryApi.getLatestMedia(
                    userId = user.id,
                    includeItemTypes = listOf(BaseItemKind.SERIES),
                    enableImages = true,
                    imageTypeLimit = 1,
                    enableImageTypes = listOf(ImageType.PRIMARY),
                    limit = 5,
                    groupItems = false
                ).content

                Log.d("GRATTLERFLIX", "Serien gefunden: ${response.size}")

                val cardIds = listOf(
                    R.id.series01,
                    R.id.series02,
                    R.id.series03,
                    R.id.series04,
                    R.id.series05
                )

                response.take(5).forEachIndexed { index, item ->
                    loadPosterIntoCard(
                        movieId = item.id,
                        title = item.name ?: "Unbekannte Serie",
                        cardId = cardIds[index],
                        openDetails = false
                    )
                }

                runOnUiThread {
                    for (index in response.size until 5) {
                        findViewById<View>(cardIds[index]).visibility = View.GONE
                    }
                }

            } catch (e: Exception) {
                // Failures are only logged, and the series cards keep their layout state.
                Log.e("GRATTLERFLIX", "❌ Fehler beim Laden der Serien", e)
            }
        }
    }

    // Poster

    private fun loadPosterIntoCard(
        movieId: UUID,
        title: String,
        cardId: Int,
        openDetails: Boolean
    ) {
        // Gives each card its own IO coroutine around the imported top-level loader, so one slow
        // poster does not hold back the rest of its row.
        CoroutineScope(Dispatchers.IO).launch {
            loadPoster(
                movieId = movieId,
                title = title,
                cardId = cardId,
                openDetails = openDetails
            )
        }
    }

    // Lifecycle

    override fun onDestroy() {
        // Stopping first removes the pending slideshow step, so it cannot run against a destroyed
        // activity.
        stopHeroSlideshow()
        super.onDestroy()
    }
}
