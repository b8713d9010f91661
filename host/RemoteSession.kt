// The app's host here: Robolectric runs the launcher activity with the real manifest and resources,
// against the panel stand-in, driven by remote lines from the file named by -Dlines. After each line
// it writes a PNG of the screen into target/remote/ and prints the visible texts and the focus.
package uptv.team.uptvplayer

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import uptv.team.uptvplayer.data.AppConfig
import uptv.team.uptvplayer.stubs.PanelStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class RemoteSession {
    private val screens = ArrayDeque<ActivityController<out Activity>>()
    private val out = File("target/remote").apply { mkdirs() }
    private val top get() = screens.last().get()

    @Test
    fun run() {
        val stub = PanelStub().start()
        AppConfig.SERVER_URL = stub.url
        AppConfig.UPDATE_URL = stub.url + "/update.json"
        val app = RuntimeEnvironment.getApplication()
        // A TV is driven by keys, not touch.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle(1.5)
        show(0, "start")
        File(System.getProperty("lines")).readLines().filter { it.isNotBlank() }.forEachIndexed { index, line ->
            act(line.trim())
            show(index + 1, line.trim())
        }
        stub.stop()
    }

    private fun open(intent: Intent) {
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) while (screens.isNotEmpty()) screens.removeLast().pause().stop().destroy()
        screens.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<Activity>
        screens.addLast(Robolectric.buildActivity(screen, intent).setup())
    }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun act(line: String) {
        val word = line.substringBefore(" ").lowercase()
        val keys = mapOf(
            "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN, "left" to KeyEvent.KEYCODE_DPAD_LEFT,
            "right" to KeyEvent.KEYCODE_DPAD_RIGHT, "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK
        )
        val window = dialog()?.window ?: top.window
        when (word) {
            "type" -> (window.currentFocus as? EditText)?.append(line.substringAfter(" "))
            "hold" -> window.currentFocus?.performLongClick()
            "wait" -> settle(line.substringAfter(" ").toDoubleOrNull() ?: 1.0)
            in keys -> press(window, keys.getValue(word))
            else -> println("? $line (up, down, left, right, ok, hold, back, type TEXT, wait SECONDS)")
        }
        settle(1.5)
    }

    /**
     * A key goes to the focused window; an arrow it leaves unused moves the focus, as the device's
     * input pipeline does.
     */
    private fun press(window: android.view.Window, code: Int) {
        val handled = (dialog() ?: top).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        (dialog() ?: top).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        val direction = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT
        )[code] ?: return
        if (!handled) {
            val focused = window.currentFocus
            (focused?.focusSearch(direction) ?: window.decorView.focusSearch(direction))?.requestFocus(direction)
        }
    }

    /**
     * Lets the main looper and the background work (network, database) run for a while.
     */
    private fun settle(seconds: Double) {
        repeat((seconds * 20).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            while (screens.isNotEmpty()) {
                val started = shadowOf(top).nextStartedActivity
                when {
                    started != null && started.component != null -> open(started)
                    top.isFinishing -> {
                        screens.removeLast().pause().stop().destroy()
                        screens.lastOrNull()?.restart()?.resume()
                    }
                    else -> break
                }
            }
        }
        // Without touch, a screen's first focusable view takes the focus.
        val window = dialog()?.window ?: top.window
        if (window.currentFocus == null) window.decorView.restoreDefaultFocus()
    }

    private fun show(step: Int, line: String) {
        val decor = top.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        dialog()?.window?.decorView?.let { box ->
            canvas.translate(((decor.width - box.width) / 2).toFloat(), ((decor.height - box.height) / 2).toFloat())
            box.draw(canvas)
        }
        val file = File(out, "%02d.png".format(step))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = mutableListOf<String>()
        collect(decor, texts)
        dialog()?.window?.decorView?.let { collect(it, texts) }
        val focus = (dialog()?.window ?: top.window).currentFocus
        println("== $step: $line -> ${top.javaClass.simpleName}, $file")
        println("   texts: ${texts.joinToString(" | ")}")
        println("   focus: ${focus?.let { describe(it) } ?: "none"}")
    }

    private fun collect(view: View, texts: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts += view.text.toString().replace("\n", " ")
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }

    private fun describe(view: View): String {
        val name = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val texts = mutableListOf<String>()
        collect(view, texts)
        return "${view.javaClass.simpleName} $name ${texts.joinToString(" ")}".trim()
    }
}
