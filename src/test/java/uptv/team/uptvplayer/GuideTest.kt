package uptv.team.uptvplayer

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import uptv.team.uptvplayer.data.AppConfig
import uptv.team.uptvplayer.data.EpgParser
import uptv.team.uptvplayer.data.EpgProgram
import uptv.team.uptvplayer.data.EpgWorker
import uptv.team.uptvplayer.database.AppDatabase

@RunWith(RobolectricTestRunner::class)
class GuideTest : LoggedInTest() {
    /**
     * A getter rather than a stored field, so each use asks AppDatabase for the database again
     * instead of holding one from construction.
     */
    private val dao get() = AppDatabase.getDatabase(context).epgDao()

    /**
     * doWork is a suspend function; runBlocking runs the worker to completion on the test thread,
     * so its rows are in the database when this returns.
     */
    private fun runWorker(): ListenableWorker.Result = runBlocking { TestListenableWorkerBuilder<EpgWorker>(context).build().doWork() }

    @Test
    fun workerStoresTheGuideOnceAndRetriesOnServerErrors() {
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(24, runBlocking { dao.getProgramsForChannel("imedi.ge") }.size)
        // A second run must not add rows: the count stays 24, so storing the same guide again
        // replaces or skips programmes instead of duplicating them.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(24, runBlocking { dao.getProgramsForChannel("imedi.ge") }.size)
        assertEquals(24, runBlocking { dao.getProgramsForChannel("302") }.size)

        // The stub serves nothing under this path, so the download fails and the worker asks
        // WorkManager to retry rather than reporting failure or success.
        AppConfig.SERVER_URL = stub.url + "/missing"
        assertEquals(ListenableWorker.Result.retry(), runWorker())
    }

    @Test
    fun theRunningProgrammeAndPruningFollowTheClock() = runBlocking {
        dao.insertAll(listOf(EpgProgram(0, "ch", "Morning", null, 1000, 2000), EpgProgram(0, "ch", "Night", null, 3000, 4000)))
        // Inserting an identical programme again still leaves two rows, as the next assertion
        // shows.
        dao.insertAll(listOf(EpgProgram(0, "ch", "Morning", null, 1000, 2000)))
        assertEquals(2, dao.getProgramsForChannel("ch").size)
        // The start is inclusive: at exactly 1000 the programme running 1000–2000 is found.
        assertEquals("Morning", dao.getCurrentProgram("ch", 1000)?.title)
        // The end is exclusive: at 2000 Morning has ended, and nothing starts until 3000, so 2500
        // also finds nothing.
        assertNull(dao.getCurrentProgram("ch", 2000))
        assertNull(dao.getCurrentProgram("ch", 2500))
        // With the cutoff at 3500, Morning (ended at 2000) goes and Night (ends at 4000) stays.
        dao.deleteOldPrograms(3500)
        assertEquals(listOf("Night"), dao.getProgramsForChannel("ch").map { it.title })
    }

    @Test
    fun parserReadsOffsetsAndSkipsProgrammesWithoutTitle() {
        val xml = """<tv>
            <programme start="20240101120000 +0300" stop="20240101130000 -0130" channel="a"><title>One</title></programme>
            <programme start="20240101130000 +0000" stop="20240101140000 +0000" channel="a"><desc>no title</desc></programme>
            </tv>"""
        val programs = mutableListOf<EpgProgram>()
        val count = EpgParser().parse(xml.byteInputStream()) { programs += it }
        // The second programme has a description but no title, so it is skipped and the callback
        // runs once.
        assertEquals(1, count)
        // 12:00 at +0300 is 09:00 UTC; midnight UTC that day is 1704067200, plus 32400 gives
        // 1704099600.
        assertEquals(1704099600L, programs[0].startTime)
        // 13:00 at -0130 is 14:30 UTC, i.e. 1704067200 + 52200 = 1704119400, so negative offsets
        // with minutes are added back.
        assertEquals(1704119400L, programs[0].endTime)
    }

    @Test
    fun guidePanelPlaysThePastFromTheArchiveAndTheRunningProgrammeLive() {
        runWorker()
        val activity = openLiveTv()
        val channels = activity.findViewById<RecyclerView>(R.id.rvChannels)
        waitUntil { activity.displayedChannels[0].streamId == 101 }
        // Focusing a channel row is what makes the guide list load that channel's programmes.
        channels.row(0).requestFocus()
        val guide = activity.findViewById<RecyclerView>(R.id.rvEpgList)
        waitUntil { guide.adapter!!.itemCount == 24 }
        // Row 12 holds the running programme, so rows 0–11 are past and marked REC, and rows from
        // 13 on are future with no badge.
        assertEquals("REC", guide.row(0).text(R.id.tvArchiveBadge))
        assertEquals("LIVE", guide.row(12).text(R.id.tvArchiveBadge))
        assertEquals(View.GONE, guide.row(13).findViewById<View>(R.id.tvArchiveBadge).visibility)

        guide.row(13).performClick()
        assertEquals(activity.getString(R.string.msg_future_prog), ShadowToast.getTextOfLatestToast())

        val halfHour = 1800L
        // The running programme starts at now floored to a half hour, and row 0 is twelve half
        // hours earlier. For example, now = 1704100000 floors to 1704099600, minus 21600 gives
        // 1704078000.
        val firstStart = System.currentTimeMillis() / 1000 / halfHour * halfHour - 12 * halfHour
        guide.row(0).performClick()
        // The timeshift path carries the start in the JVM's default zone, so the expected string
        // is built the same way.
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(firstStart * 1000))
        assertEquals("${stub.url}/timeshift/$USER/$PASS/30/$start/101.ts", activity.playingUrl())
        assertTrue(activity.isArchiveMode)
        waitUntil { activity.tvCurrentProgram.text == "Imedi TV 1" }

        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        guide.row(12).performClick()
        // Clicking the running row leaves archive mode and returns to the live HLS address.
        assertEquals("${stub.url}/live/$USER/$PASS/101.m3u8", activity.playingUrl())
        assertFalse(activity.isArchiveMode)
    }

    @Test
    fun guideDownloadsWhenLiveTvOpensAndTheRowsShowTheRunningProgramme() {
        // With WorkManager replaced by its test version, the guide download that opening live TV
        // enqueues runs inside the test; no runWorker call is made, yet the row shows the running
        // thirteenth programme.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val activity = openLiveTv()
        val channels = activity.findViewById<RecyclerView>(R.id.rvChannels)
        waitUntil { channels.row(0).text(R.id.tvProgram) == "Imedi TV 13" }
    }
}
