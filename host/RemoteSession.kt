// The app's host here: Robolectric runs the launcher activity with the real manifest and resources,
// against the panel stand-in, driven by remote lines from the file named by -Dlines. After each line
// it writes a PNG of the screen into target/remote/ and prints the visible texts, the focus and the
// toasts shown since the line before.
package uptv.team.uptvplayer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import uptv.team.uptvplayer.data.AppConfig
import uptv.team.uptvplayer.stubs.PanelStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class RemoteSession {
    private val screens = ArrayDeque<ActivityController<out Activity>>()
    private val out = File("target/remote").apply { mkdirs() }
    private val top get() = screens.last().get()
    private var toastsShown = 0

    @Test
    fun run() {
        val stub = PanelStub().start()
        AppConfig.SERVER_URL = stub.url
        AppConfig.UPDATE_URL = stub.url + "/update.json"
        // A TV is driven by keys, not touch.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        File(System.getProperty("lines")).readLines().filter { it.isNotBlank() }.let { listOf("start") + it }.forEachIndexed { index, line ->
            act(line.trim())
            show(index, line.trim())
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

    /**
     * The top screen's shown windows, bottom first: its own, then the dialogs and popups over it.
     */
    private fun windows(): List<View> {
        if (screens.isEmpty()) return emptyList()
        val global = WindowManagerGlobal.getInstance()
        val roots = global.viewRootNames.map { global.getRootView(it) }
        return roots.drop(roots.indexOf(top.window.decorView).coerceAtLeast(0)).filter { it.isShown }
    }

    /**
     * The window that has the focus: the top one that can take it.
     */
    private fun focused(): View = windows().lastOrNull {
        (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0
    } ?: top.window.decorView

    /**
     * Toasts have no window here: their texts come from the host's record, each once.
     */
    private fun toasts(): List<String> {
        val shown = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        return shown.drop(toastsShown).also { toastsShown = shown.size }.map { ReflectionHelpers.getField(Shadow.extract(it), "text") }
    }

    private fun act(line: String) {
        val word = line.substringBefore(" ").lowercase()
        val keys = mapOf(
            "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN, "left" to KeyEvent.KEYCODE_DPAD_LEFT,
            "right" to KeyEvent.KEYCODE_DPAD_RIGHT, "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK
        )
        when {
            // As from the TV's home screen: the launcher screen, with the app's saved data kept.
            word == "start" -> RuntimeEnvironment.getApplication().let { open(it.packageManager.getLaunchIntentForPackage(it.packageName)!!) }
            word == "wait" -> settle(line.substringAfter(" ").toDoubleOrNull() ?: 1.0)
            screens.isEmpty() -> {}
            word == "type" -> (focused().findFocus() as? EditText)?.append(line.substringAfter(" "))
            word == "hold" -> focused().findFocus()?.performLongClick()
            word in keys -> press(focused(), keys.getValue(word))
            else -> println("? $line (up, down, left, right, ok, hold, back, type TEXT, wait SECONDS, start)")
        }
        settle(1.5)
    }

    /**
     * A key goes to the focused window; an arrow it leaves unused moves the focus, as the device's
     * input pipeline does.
     */
    private fun press(window: View, code: Int) {
        val handled = window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        val direction = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT
        )[code] ?: return
        if (!handled) (window.findFocus()?.focusSearch(direction) ?: window.focusSearch(direction))?.requestFocus(direction)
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
        // Without touch, a window's first focusable view takes the focus.
        if (screens.isNotEmpty()) focused().let { if (it.findFocus() == null) it.restoreDefaultFocus() }
    }

    private fun show(step: Int, line: String) {
        val toasts = toasts()
        if (screens.isEmpty()) println("== $step: $line -> the app is closed")
        else {
            val decor = top.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val texts = mutableListOf<String>()
            for (window in windows()) {
                // Dialogs stand in the middle, popups where they were put.
                val params = window.layoutParams as WindowManager.LayoutParams
                val centre = params.gravity and Gravity.CENTER == Gravity.CENTER && window != decor
                canvas.save()
                canvas.translate(if (centre) (decor.width - window.width) / 2f else params.x.toFloat(), if (centre) (decor.height - window.height) / 2f else params.y.toFloat())
                window.draw(canvas)
                canvas.restore()
                collect(window, texts)
            }
            val file = File(out, "%02d.png".format(step))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== $step: $line -> ${top.javaClass.simpleName}, $file")
            println("   texts: ${texts.joinToString(" | ")}")
            println("   focus: ${focused().findFocus()?.let { describe(it) } ?: "none"}")
        }
        if (toasts.isNotEmpty()) println("   toast: ${toasts.joinToString(" | ")}")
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
