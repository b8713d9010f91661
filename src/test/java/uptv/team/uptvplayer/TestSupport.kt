package uptv.team.uptvplayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import uptv.team.uptvplayer.data.AppConfig
import uptv.team.uptvplayer.data.ChannelRepository
import uptv.team.uptvplayer.database.AppDatabase
import uptv.team.uptvplayer.stubs.PanelStub

const val USER = "555123456"
const val PASS = "1234"

/**
 * Starts the panel stand-in and points the app at it.
 */
fun startPanel(stub: PanelStub = PanelStub()): PanelStub {
    stub.start()
    AppConfig.SERVER_URL = stub.url
    AppConfig.UPDATE_URL = stub.url + "/update.json"
    ChannelRepository.categories = emptyList()
    ChannelRepository.allStreams = emptyList()
    // The database object outlives a test; its rows must not.
    thread { AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).clearAllTables() }.join()
    return stub
}

/**
 * Runs the main looper until the condition holds, letting network and database threads answer.
 */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/**
 * Opens live TV with the chosen menu, once its first group is shown.
 */
fun openLiveTv(grid: Boolean = false): MainActivity {
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        .edit().putBoolean("use_grid_menu", grid).commit()
    val activity = launch(MainActivity::class.java)
    waitUntil { activity.channelAdapter != null && activity.displayedChannels.isNotEmpty() }
    return activity
}

fun RecyclerView.row(position: Int): View {
    if (findViewHolderForAdapterPosition(position) == null) scrollToPosition(position)
    waitUntil { findViewHolderForAdapterPosition(position) != null }
    return findViewHolderForAdapterPosition(position)!!.itemView
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun MainActivity.playingUrl() = player!!.currentMediaItem!!.localConfiguration!!.uri.toString()

fun android.app.Activity.press(key: Int) = dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key))

private val launched = mutableListOf<ActivityController<*>>()

/**
 * Starts a screen as the app would; it is closed after the test, so no player outlives it.
 */
fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(type, intent).setup().also { launched += it }.get()

/**
 * A test with the panel stand-in running and a saved English account, as after a first login.
 */
abstract class LoggedInTest {
    protected val context: Context = ApplicationProvider.getApplicationContext()
    protected lateinit var stub: PanelStub

    @org.junit.Before
    fun logIn() {
        stub = startPanel()
        uptv.team.uptvplayer.data.SessionManager(context).apply { saveLanguage("en"); saveAuth(USER, PASS) }
    }

    @org.junit.After
    fun stopPanel() {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
        stub.stop()
    }
}
