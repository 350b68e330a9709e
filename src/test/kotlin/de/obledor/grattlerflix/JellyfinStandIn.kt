/*
 * JUnit rule that runs the Python server script in stubs for each test and points
 * GrattlerFlixJellyfin at it. start reads the port from the script's first output line. A
 * background thread then adds each further line to reports. The other helpers drive the app as a
 * user would: they sign in, reopen home, run the main looper until a condition holds, and read
 * texts and started intents.
 */
package de.obledor.grattlerflix

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts stubs/jellyfin_server.py on a free port for each test and points the app at it.
 */
class JellyfinStandIn : ExternalResource() {

    private lateinit var process: Process
    lateinit var url: String
    /** The stand-in's lines for the playback reports it got: path, item id, "paused" or "playing". */
    val reports: MutableList<String> = CopyOnWriteArrayList()

    override fun before() = start("stubs/library.json")

    /** (Re)starts the stand-in on the given library file. */
    fun start(library: String) {
        // A restart destroys the previous process first, so only one server runs at a time.
        if (::process.isInitialized) process.destroy()
        // Port 0 lets the script take any free port. Its error output is discarded, so it is never
        // left unread in a pipe.
        process = ProcessBuilder("python3", "stubs/jellyfin_server.py", "--port", "0", "--library", library)
            .directory(File(System.getProperty("user.dir")))
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val reader = process.inputStream.bufferedReader()
        // The URL cannot be built before the first line arrives. A script that exits first yields
        // null, and the test fails here.
        val line = reader.readLine() ?: error("stand-in did not start")
        // The list is cleared before the reader thread starts, so reports only ever holds lines
        // from this process.
        reports.clear()
        thread(isDaemon = true) { reader.forEachLine { reports.add(it) } }
        url = "http://127.0.0.1:" + line.removePrefix("listening on ")
        GrattlerFlixJellyfin.serverUrl = url
        // GrattlerFlixJellyfin is one object for the whole process, so a token from an earlier
        // test would otherwise carry over.
        GrattlerFlixJellyfin.setAccessToken(null)
        // The SDK's device info reads ANDROID_ID, which Robolectric leaves empty.
        Settings.Secure.putString(
            RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "test-device"
        )
    }

    /** Restarts the stand-in on the library with its movies replaced by the given ones. */
    fun startWithMovies(movies: JSONArray) {
        val library = JSONObject(File("stubs/library.json").readText()).put("movies", movies)
        // The temporary library file is removed when the JVM exits.
        val file = File.createTempFile("library", ".json").apply { deleteOnExit() }
        file.writeText(library.toString())
        start(file.path)
    }

    /** Stops (true) or continues (false) the stand-in's process, so that requests wait meanwhile. */
    fun hold(stopped: Boolean) {
        // SIGSTOP freezes the process without closing its socket, so requests get no answer until
        // SIGCONT. waitFor makes the call return only after kill has run.
        ProcessBuilder("sh", "-c", "kill -${if (stopped) "STOP" else "CONT"} ${process.pid()}").start().waitFor()
    }

    override fun after() {
        process.destroy()
    }

    /** Runs the main looper, 16 ms a step, until the condition holds; at most 15 s of real time. */
    fun waitFor(condition: () -> Boolean) {
        // This limit is in real time. The looper's clock advances separately, in the steps below.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Each step moves the main looper's clock 16 ms ahead and runs whatever became due,
            // including results posted by background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (condition()) return
            // check throws IllegalStateException once 15 real seconds pass without the condition
            // holding.
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            // The real sleep gives IO threads time to finish their requests between steps.
            Thread.sleep(20)
        }
    }

    /** Starts the app with no saved user and signs in through its login screen. */
    fun signIn(name: String = "anna", password: String = "geheim"): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.loginUsername).setText(name)
        activity.findViewById<EditText>(R.id.loginPassword).setText(password)
        activity.findViewById<Button>(R.id.loginButton).performClick()
        // navUser exists only once the home layout is shown, so this waits for the login to
        // complete.
        waitFor { activity.findViewById<View>(R.id.navUser) != null }
        return activity
    }

    /** Signs in, starts the app again and opens home from the saved user's card: no hero yet. */
    fun reopenHome(): MainActivity {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first child of userContainer is the saved user's card. No wait follows, so the hero
        // is not loaded yet when this returns.
        activity.findViewById<LinearLayout>(R.id.userContainer).getChildAt(0).performClick()
        return activity
    }

    /** The screen class and the given extra of the activity that was started last. */
    fun started(activity: Activity, key: String): Pair<String?, String?> {
        // nextStartedActivity removes the intent it returns, so each call sees the next one. If
        // nothing was started, it is null and the next line throws.
        val intent = shadowOf(activity).nextStartedActivity
        return intent.component?.className to intent.getStringExtra(key)
    }

    fun text(activity: Activity, id: Int): String =
        activity.findViewById<TextView>(id).text.toString()
}
