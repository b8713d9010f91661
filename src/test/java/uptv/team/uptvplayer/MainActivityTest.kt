/*
 * Exercises MainActivity, the live TV screen. It covers the group list, channel playback with the
 * running programme and its progress, key handling for the menu and exit dialog, the adult-group
 * switch, the clock and last-channel settings, and the VLC engine. Each test opens live TV through
 * openLiveTv, which waits for the first channels, and reads stream addresses through playingUrl.
 * Settings are changed through SessionManager or AppPrefs before opening the screen, so the screen
 * reads them while starting.
 */
package uptv.team.uptvplayer

import android.content.Context
import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.testing.TestListenableWorkerBuilder
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import uptv.team.uptvplayer.data.ChannelRepository
import uptv.team.uptvplayer.data.EpgWorker
import uptv.team.uptvplayer.data.SessionManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : LoggedInTest() {

    @Test
    fun liveTvListsGroupsAndPlaysAChannelWithItsProgramme() {
        // The guide is stored first, so choosing a channel can show its running programme.
        runBlocking { TestListenableWorkerBuilder<EpgWorker>(context).build().doWork() }
        val now = System.currentTimeMillis() / 1000
        val activity = openLiveTv()
        val groups = activity.findViewById<RecyclerView>(R.id.rvGroups)
        // Favourites, Recent, then the panel's groups: News holds three channels.
        assertEquals("News", groups.row(2).text(R.id.tvGroupName))
        assertEquals("3", groups.row(2).text(R.id.tvChannelCount))
        // Group 3 is picked first so that returning to group 2 shows the list changing back to
        // stream 101.
        groups.row(3).performClick()
        waitUntil { activity.displayedChannels.firstOrNull()?.streamId == 201 }
        groups.row(2).performClick()
        val channels = activity.findViewById<RecyclerView>(R.id.rvChannels)
        waitUntil { channels.adapter!!.itemCount == 3 && activity.displayedChannels[0].streamId == 101 }

        channels.row(1).performClick()
        // The panel's guide has half-hour programmes; the thirteenth is running.
        waitUntil { activity.tvCurrentProgram.text == "Rustavi 2 13" }
        // The start time shown is now floored to a half hour, e.g. now = 1704100000 shows
        // 1704099600 in timeFormat.
        assertEquals(activity.timeFormat.format(Date(now / 1800 * 1800 * 1000)), activity.tvTimeStart.text)
        assertEquals("${stub.url}/live/$USER/$PASS/102.m3u8", activity.playingUrl())
        assertEquals("Rustavi 2", activity.findViewById<TextView>(R.id.tvChannelName).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutMainMenu).visibility)
        // The seek bar is the elapsed percent of the half hour: 900 s in gives 900 × 100 / 1800 =
        // 50, with 2 points allowed for time passing.
        assertEquals((now % 1800 * 100 / 1800).toDouble(), activity.findViewById<android.widget.SeekBar>(R.id.seekBar).progress.toDouble(), 2.0)

        // Center opens the menu, the first back hides it, and a second back asks to exit;
        // declining keeps the screen so its menu buttons still work.
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutMainMenu).visibility)
        activity.press(KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutMainMenu).visibility)
        activity.press(KeyEvent.KEYCODE_BACK)
        val exit = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.msg_exit_confirm), shadowOf(exit).message)
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        activity.findViewById<View>(R.id.btnMenuSeries).performClick()
        assertEquals(SeriesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun adultGroupsShowOnlyWhileTheSwitchIsOff() {
        val hidden = openLiveTv()
        // Adult content is hidden by default, so category 4 and its stream 401 never reach the
        // repository.
        assertFalse(ChannelRepository.categories.any { it.categoryId == "4" })
        assertFalse(ChannelRepository.allStreams.any { it.streamId == 401 })
        hidden.finish()

        SessionManager(context).setAdultContentHidden(false)
        // The repository is emptied so the second opening starts from no channels, as the first
        // did.
        ChannelRepository.allStreams = emptyList()
        openLiveTv()
        assertTrue(ChannelRepository.categories.any { it.categoryId == "4" })
        assertTrue(ChannelRepository.allStreams.any { it.streamId == 401 })
    }

    @Test
    fun clockAndLastChannelFollowTheSettings() {
        val plain = openLiveTv()
        assertEquals(View.GONE, plain.findViewById<View>(R.id.tvOverlayClock).visibility)
        plain.finish()

        SessionManager(context).apply { setClockVisible(true); setPlayLastChannelOnStart(true) }
        // The last channel id is written straight into the prefs file that openLiveTv also uses,
        // with commit so it is on disk before launch.
        context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putInt("last_channel_id", 202).commit()
        val activity = openLiveTv()
        val clock = activity.findViewById<TextView>(R.id.tvOverlayClock)
        assertEquals(View.VISIBLE, clock.visibility)
        // The clock is compared to the current time, so the check assumes no minute boundary
        // passes in between.
        assertEquals(activity.timeFormat.format(Date()), clock.text.toString())
        // The player is created after the screen opens, so the test waits before reading its
        // address.
        waitUntil { activity.player != null }
        assertEquals("${stub.url}/live/$USER/$PASS/202.m3u8", activity.playingUrl())
    }

    @Test
    fun vlcEnginePlaysTheLiveAddressInItsOwnView() {
        SessionManager(context).setVlcEnabled(true)
        val activity = openLiveTv()
        activity.findViewById<RecyclerView>(R.id.rvChannels).row(0).performClick()
        assertEquals("${stub.url}/live/$USER/$PASS/101.m3u8", activity.vlcPlayer!!.media!!.uri.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vlcPlayerView).visibility)
        // With VLC enabled the ExoPlayer field stays null; only the VLC view is shown.
        assertEquals(null, activity.player)
    }
}
