/*
 * Covers SettingsActivity with a saved account. The account line and expiry come from the panel.
 * Each row's click toggles a setting in SessionManager. The adult switch is guarded by a PIN
 * dialog that can also change the PIN. Language buttons restart live TV, and logout returns to
 * login. The helpers click the adult row and answer the latest AlertDialog's text field. Tests
 * then read results from SessionManager, toasts or the next started activity.
 */
package uptv.team.uptvplayer

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import uptv.team.uptvplayer.data.SessionManager

@RunWith(RobolectricTestRunner::class)
class SettingsTest : LoggedInTest() {
    /**
     * Built at construction; the context comes from LoggedInTest, whose fields are set before this
     * subclass's fields.
     */
    private val session = SessionManager(context)

    private fun open(): SettingsActivity = launch(SettingsActivity::class.java)

    /**
     * Clicks the row holding the adult switch, not the switch itself, then answers the PIN dialog.
     * BUTTON_NEUTRAL takes the change-PIN path instead of toggling.
     */
    private fun enterPin(activity: SettingsActivity, pin: String, button: Int = AlertDialog.BUTTON_POSITIVE) {
        (activity.findViewById<View>(R.id.switchAdult).parent as View).performClick()
        typeInDialog(pin, button)
    }

    /**
     * Fills the dialog's own view, which is expected to be the EditText, presses the given button
     * and waits until the dialog is dismissed.
     */
    private fun typeInDialog(text: String, button: Int = AlertDialog.BUTTON_POSITIVE) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(button).performClick()
        waitUntil { !dialog.isShowing }
    }

    @Test
    fun accountLineAndExpiryComeFromThePanel() {
        val activity = open()
        val login = activity.findViewById<TextView>(R.id.tvLogin)
        // The login line and device count only show once the panel answers.
        waitUntil { login.text.toString() == "555-12-34-56   (Devices: 2)" }
        // The expiry is formatted with the default locale and zone, so the expected text is built
        // the same way.
        assertEquals(SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(1893456000000L)), activity.window.decorView.text(R.id.tvExpDate))
    }

    @Test
    fun rowsToggleTheirValuesAndTheAdultRowAsksForThePin() {
        val activity = open()
        // Each row click is read back right away, so these toggles must be applied synchronously.
        activity.findViewById<View>(R.id.layoutPlayLast).performClick()
        assertTrue(session.isPlayLastChannelOnStart())
        activity.findViewById<View>(R.id.layoutDecoder).performClick()
        assertEquals("Software", activity.window.decorView.text(R.id.tvDecoderValue))
        activity.findViewById<View>(R.id.layoutEngine).performClick()
        assertEquals("VLC", activity.window.decorView.text(R.id.tvEngineValue))
        assertTrue(session.isVlcEnabled())
        activity.findViewById<View>(R.id.layoutClockSetting).performClick()
        assertTrue(session.isClockVisible())
        activity.findViewById<View>(R.id.layoutMenuType).performClick()
        assertEquals("List", activity.window.decorView.text(R.id.tvMenuTypeValue))

        // 0000 is refused with a toast and the setting stays hidden; 1122 is accepted, turns adult
        // content on and restarts MainActivity.
        enterPin(activity, "0000")
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast())
        assertTrue(session.isAdultContentHidden())
        enterPin(activity, "1122")
        assertFalse(session.isAdultContentHidden())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun thePinCanBeChangedAndOnlyTheNewOneWorks() {
        val activity = open()
        // The change path first checks the current PIN, so 0000 is refused before any new PIN is
        // asked for.
        enterPin(activity, "0000", AlertDialog.BUTTON_NEUTRAL)
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast())
        enterPin(activity, "1122", AlertDialog.BUTTON_NEUTRAL)
        // A second dialog takes the new PIN; after it, 1122 fails and only 4590 turns adult
        // content on.
        typeInDialog("4590")
        assertEquals("PIN changed", ShadowToast.getTextOfLatestToast())

        enterPin(activity, "1122")
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast())
        assertTrue(session.isAdultContentHidden())
        enterPin(activity, "4590")
        assertFalse(session.isAdultContentHidden())
    }

    @Test
    fun languageRestartsLiveTvInThatLanguage() {
        val activity = open()
        // The language is saved before the restart intent, so the relaunched MainActivity labels
        // its films button in Russian.
        activity.findViewById<Button>(R.id.btnLangRu).performClick()
        assertEquals("ru", session.getLanguage())
        val restart = shadowOf(activity).nextStartedActivity
        val live = launch(MainActivity::class.java, restart)
        assertEquals("Фильмы", live.findViewById<Button>(R.id.btnGridMovies).text.toString())
    }

    @Test
    fun logoutForgetsTheAccountAndOpensLogin() {
        val activity = open()
        activity.findViewById<Button>(R.id.btnLogout).performClick()
        // Logout asks for confirmation first; only the positive button clears the account and
        // opens LoginActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertNull(session.getUsername())
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
