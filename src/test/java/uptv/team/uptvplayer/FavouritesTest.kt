/*
 * Robolectric tests that drive MainActivity's live-TV screen against the stub panel: adding,
 * numbering, reordering, keeping and removing favourites, the recent-channels list, and search.
 * The helpers used here open the screen, click rows, send keys and wait, and waitUntil follows
 * each action so checks run after the lists have reloaded. Expectations rest on the stub's data:
 * group 0 is Favourites, group 1 is recent channels, group 2 starts with Imedi TV (101) and group
 * 3 starts with stream 201.
 */
package uptv.team.uptvplayer

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FavouritesTest : LoggedInTest() {

    /**
     * Clicks a group row, then waits until the first channel shown has the expected id. A null
     * firstId waits for an empty list.
     */
    private fun MainActivity.showGroup(position: Int, firstId: Int?) {
        findViewById<RecyclerView>(R.id.rvGroups).row(position).performClick()
        waitUntil { displayedChannels.firstOrNull()?.streamId == firstId }
    }

    private fun MainActivity.names() = displayedChannels.map { it.name }

    @Test
    fun favouritesAreAddedNumberedReorderedKeptAndRemoved() {
        val activity = openLiveTv()
        val groups = activity.findViewById<RecyclerView>(R.id.rvGroups)
        val channels = activity.findViewById<RecyclerView>(R.id.rvChannels)
        // On first use the first channel is a favourite already.
        waitUntil { groups.row(0).text(R.id.tvChannelCount) == "1" }

        // Plays the second channel of group 2, then toggles it into the favourites with the
        // favourite button.
        activity.showGroup(2, 101)
        channels.row(1).performClick()
        activity.findViewById<View>(R.id.btnFavorite).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Added to Favorites" }
        assertTrue(activity.isCurrentChannelFavorite)

        // DPAD_CENTER brings the menu back over the player. The Favourites count then goes from 1
        // to 2.
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { groups.row(0).text(R.id.tvChannelCount) == "2" }
        // News starts with the same channel, so the list itself tells that Favourites is shown.
        activity.showGroup(0, 101)
        waitUntil { activity.names() == listOf("Imedi TV", "Rustavi 2") }
        assertEquals("2", channels.row(1).text(R.id.tvChannelNumber))

        // held tells whether a row shows its reorder layout, meaning it is picked up in sort mode.
        val held = { row: Int -> channels.row(row).findViewById<View>(R.id.layoutReorder).visibility == View.VISIBLE }
        // A long click on the second favourite enters sort mode and picks that row up. DPAD_UP
        // moves it to row 0 with its held state, and DPAD_CENTER drops it and saves the order.
        channels.row(1).performLongClick()
        assertEquals(activity.getString(R.string.msg_sort_mode), ShadowToast.getTextOfLatestToast())
        waitUntil { held(1) }
        activity.press(KeyEvent.KEYCODE_DPAD_UP)
        waitUntil { channels.row(0).text(R.id.tvName) == "Rustavi 2" && held(0) }
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(activity.getString(R.string.msg_order_saved), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Rustavi 2", "Imedi TV"), activity.names())
        // The held row is put down, and each row shows its own number.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf(false, false), (0..1).map(held))
        assertEquals(listOf("1", "2"), (0..1).map { channels.row(it).text(R.id.tvChannelNumber) })
        activity.finish()

        // A new activity shows Rustavi 2 (102) first, proving the reordered favourites were stored
        // rather than only held in memory.
        val again = openLiveTv()
        again.showGroup(0, 102)
        assertEquals(listOf("Rustavi 2", "Imedi TV"), again.names())
        again.findViewById<RecyclerView>(R.id.rvChannels).row(0).performClick()
        waitUntil { again.isCurrentChannelFavorite }
        again.findViewById<View>(R.id.btnFavorite).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Removed from Favorites" }
        // Back in the menu after the removal, the Favourites count falls back to 1.
        again.press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { again.findViewById<RecyclerView>(R.id.rvGroups).row(0).text(R.id.tvChannelCount) == "1" }
    }

    @Test
    fun recentChannelsAreNewestFirstWithoutRepeats() {
        val activity = openLiveTv()
        val channels = activity.findViewById<RecyclerView>(R.id.rvChannels)
        activity.showGroup(2, 101)
        for (row in listOf(0, 2, 0)) {
            channels.row(row).performClick()
            activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        }
        activity.showGroup(3, 201)
        channels.row(1).performClick()
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        activity.showGroup(1, 202)
        assertEquals(listOf("Eurosport", "Imedi TV", "Euronews"), activity.names())
    }

    @Test
    fun searchListsMatchesAndPlaysTheChosenOne() {
        val activity = openLiveTv()
        // "euro" matches two channels. Picking the second, Eurosport, plays stream 202 at
        // server/live/user/password/id.m3u8.
        activity.findViewById<EditText>(R.id.etSearch).setText("euro")
        val results = activity.findViewById<RecyclerView>(R.id.rvSearchResults)
        waitUntil { results.visibility == View.VISIBLE && results.adapter!!.itemCount == 2 }
        assertEquals("Eurosport", results.row(1).text(R.id.tvName))
        results.row(1).performClick()
        waitUntil { activity.player != null }
        assertEquals("${stub.url}/live/$USER/$PASS/202.m3u8", activity.playingUrl())

        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // Emptying the search text hides the results list.
        activity.findViewById<EditText>(R.id.etSearch).setText("")
        assertEquals(View.GONE, results.visibility)
    }
}
