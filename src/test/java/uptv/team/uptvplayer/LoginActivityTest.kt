package uptv.team.uptvplayer

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import uptv.team.uptvplayer.data.ChannelRepository
import uptv.team.uptvplayer.data.SessionManager
import uptv.team.uptvplayer.stubs.PanelStub

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * Session data lives in this application context's storage, so each SessionManager built on it
     * here reads what the activity wrote.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var stub: PanelStub

    /**
     * The lateinit stub must be assigned by every test; otherwise stopping it here throws.
     */
    @After
    fun stopPanel() = stub.stop()

    private fun launch(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * True only for VISIBLE; a GONE or INVISIBLE view counts as hidden.
     */
    private fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Fills both fields and presses login; the answer arrives later, so callers wait or read the
     * toast.
     */
    private fun type(activity: Activity, user: String, pass: String) {
        activity.findViewById<EditText>(R.id.etUsername).setText(user)
        activity.findViewById<EditText>(R.id.etPassword).setText(pass)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
    }

    @Test
    fun newerVersionAsksToUpdateAndLaterGoesOn() {
        // A versionCode of 33 in the stub's update answer makes the screen show the update dialog
        // before anything else.
        stub = startPanel(PanelStub().apply { data.getAsJsonObject("update").addProperty("versionCode", 33) })
        val activity = launch()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The negative button puts the update off, and the screen goes on to the language picker.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil { visible(activity, R.id.layoutLanguage) }
    }

    @Test
    fun installHandsTheDownloadToDownloadManager() {
        stub = startPanel(PanelStub().apply { data.getAsJsonObject("update").addProperty("versionCode", 40) })
        launch()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        val downloads = shadowOf(context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // DownloadManager is called from a background answer, so the test polls until one request
        // is recorded.
        waitUntil { downloads.requestCount == 1 }
        assertEquals(stub.url + "/update/uptv.apk", shadowOf(downloads.getRequest(0)).uri.toString())

        // A failed download ends the wait and closes the progress dialog.
        val progress = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(progress.isShowing)
        // The shadow request's status is switched to failed, which the screen must notice while
        // the progress dialog is showing.
        shadowOf(downloads.getRequest(0)).status = DownloadManager.STATUS_FAILED
        waitUntil { !progress.isShowing }
    }

    @Test
    fun sameVersionGoesStraightToTheLanguagePicker() {
        stub = startPanel()
        val activity = launch()
        waitUntil { visible(activity, R.id.layoutLanguage) }
        // With the stub's default version no dialog is ever created, so the latest dialog is still
        // null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun choosingGeorgianRestartsInGeorgian() {
        stub = startPanel()
        val activity = launch()
        waitUntil { visible(activity, R.id.layoutLanguage) }
        // The choice is saved before the restart intent is sent.
        activity.findViewById<Button>(R.id.btnLangKa).performClick()
        assertEquals("ka", SessionManager(context).getLanguage())
        val restart = shadowOf(activity).nextStartedActivity
        // The restart intent is replayed in a fresh LoginActivity, which reads the saved language.
        // The login button then has its Georgian label, and the login inputs are shown instead of
        // the picker.
        val again = Robolectric.buildActivity(LoginActivity::class.java, restart).setup().get()
        waitUntil { visible(again, R.id.layoutLoginInputs) }
        assertEquals("შესვლა", again.findViewById<Button>(R.id.btnLogin).text.toString())
    }

    @Test
    fun loginChecksTheAccountAndOpensLiveTv() {
        stub = startPanel()
        SessionManager(context).saveLanguage("en")
        val activity = launch()
        waitUntil { visible(activity, R.id.layoutLoginInputs) }

        // A blank username is refused at once with the error toast.
        type(activity, " ", PASS)
        assertEquals(activity.getString(R.string.login_error), ShadowToast.getTextOfLatestToast())

        type(activity, USER, "wrong")
        // After a wrong password the inputs are shown again and nothing is saved.
        waitUntil { visible(activity, R.id.layoutLoginInputs) }
        assertEquals(activity.getString(R.string.login_error), ShadowToast.getTextOfLatestToast())
        assertNull(SessionManager(context).getUsername())

        type(activity, USER, PASS)
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // The success toast includes the account status the panel returned.
        assertTrue(ShadowToast.showedToast("Logged in (Active)"))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(USER, SessionManager(context).getUsername())
        // The repository is filled before MainActivity starts, so the next screen has 4 categories
        // and 8 streams ready.
        assertEquals(4, ChannelRepository.categories.size)
        assertEquals(8, ChannelRepository.allStreams.size)
    }

    @Test
    fun savedAccountLogsInByItself() {
        stub = startPanel()
        // A saved language and account let the screen log in without showing the inputs.
        SessionManager(context).apply { saveLanguage("en"); saveAuth(USER, PASS) }
        val activity = launch()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(visible(activity, R.id.layoutLoginInputs))
        assertNotNull(ChannelRepository.getStreamById(101))
    }
}
