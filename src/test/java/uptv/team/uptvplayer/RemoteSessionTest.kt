/*
 * Runs RemoteSession on a scripted list of remote-control steps and checks what it prints. Each
 * script line is one step, and the output marks step N with "== N:". The test splits the output on
 * those marks and asserts on single steps: a login error toast, the app closing, a restart going
 * straight to live TV, and a choice made in a popup list. System.out is swapped for a buffer only
 * while the session runs.
 */
package uptv.team.uptvplayer

import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class RemoteSessionTest {

    @Test
    fun showsToastsOutlivesTheAppClosingAndReachesPopups() {
        // Line numbers in this list are the step numbers checked below, e.g. the fourth "ok" is
        // step 4 and "start" is step 17.
        val lines = listOf(
            "ok", "down", "down", "ok",
            "up", "up", "type $USER", "down", "type $PASS", "down", "ok", "wait 2",
            "back", "right", "right", "ok",
            "start", "wait 2",
            "left", "down", "down", "ok",
            "up", "right", "ok", "down", "ok"
        )
        // The script is written to a temp file, and its path is handed over through the "lines"
        // system property.
        System.setProperty("lines", File.createTempFile("lines", ".txt").apply { writeText(lines.joinToString("\n")) }.path)
        val printed = ByteArrayOutputStream()
        val console = System.out
        // Autoflush is on, so everything the session prints is in the buffer by the time it
        // returns.
        System.setOut(PrintStream(printed, true))
        try {
            RemoteSession().run()
        } finally {
            System.setOut(console)
        }
        // Step N is the file's line N; step 0 is the first start.
        val steps = printed.toString().split("== ").drop(1).associateBy { it.substringBefore(":").toInt() }

        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val loginError = context.getString(R.string.login_error)
        // Passing the step text as the message shows that step's whole output when the assertion
        // fails.
        assertTrue(steps.getValue(4), steps.getValue(4).contains("toast: $loginError"))
        assertTrue(steps.getValue(16), steps.getValue(16).contains("the app is closed"))
        // Started again, the saved account goes straight to live TV.
        assertTrue(steps.getValue(18), steps.getValue(18).contains("-> MainActivity"))
        // Step 17 must not show the login button label, because the saved account skips the login
        // form.
        assertFalse(steps.getValue(17), steps.getValue(17).contains(context.getString(R.string.btn_login)))
        // The year list is a popup: down and OK there choose the first year.
        assertTrue(steps.getValue(27), steps.getValue(27).contains("focus: AppCompatSpinner spYearFrom 2021"))
    }
}
