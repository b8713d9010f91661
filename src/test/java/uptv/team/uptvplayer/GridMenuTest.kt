/*
 * Robolectric tests of the grid menu: group names and counts, channel tiles, the focused channel's
 * current programme, playing from a tile, and group order shared with the list menu. The first
 * test runs EpgWorker once so programmes are stored before the activity opens. The second and
 * third tests open a grid screen, finish it, then open a list screen to compare both menus. The
 * last test checks XtreamCategoryOrder on its own, with no activity.
 */
package uptv.team.uptvplayer

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.work.testing.TestListenableWorkerBuilder
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uptv.team.uptvplayer.data.EpgWorker
import uptv.team.uptvplayer.data.XtreamCategory

@RunWith(RobolectricTestRunner::class)
class GridMenuTest : LoggedInTest() {

    @Test
    fun gridShowsGroupsChannelsAndTheFocusedChannelsProgramme() {
        // doWork is a suspend function, so runBlocking runs it to completion on the test thread
        // before the screen opens.
        runBlocking { TestListenableWorkerBuilder<EpgWorker>(context).build().doWork() }
        val activity = openLiveTv(grid = true)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.gridMenuContainer).visibility)
        val groups = activity.rvGridGroups
        assertEquals("News", groups.row(2).text(R.id.tvGridGroupName))
        assertEquals("3", groups.row(2).text(R.id.tvGridGroupCount))

        // Switching to group 3 first makes the later return to group 2 a change the test can wait
        // for.
        groups.row(3).performClick()
        waitUntil { activity.displayedChannels.firstOrNull()?.streamId == 201 }
        groups.row(2).performClick()
        waitUntil { activity.rvGrid.adapter!!.itemCount == 3 && activity.tvGridTitle.text == "საინფორმაციო" }
        activity.rvGrid.row(1).requestFocus()
        // Focusing a tile fills the EPG line with that channel's current programme from the stored
        // EPG.
        waitUntil { activity.tvGridEpgCurrentProgram.text == "Rustavi 2 13" }
        activity.rvGrid.row(2).requestFocus()
        waitUntil { activity.tvGridEpgCurrentProgram.text == "Euronews 13" }

        // Clicking a tile plays its stream, here 102, and hides the grid.
        activity.rvGrid.row(1).performClick()
        assertEquals("${stub.url}/live/$USER/$PASS/102.m3u8", activity.playingUrl())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.gridMenuContainer).visibility)

        // Back in the menu from another group, focus lands on the playing channel in its group.
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { activity.rvGrid.focusedChild != null }
        // Tile 1, the one playing, holds focus.
        assertEquals(1, activity.rvGrid.getChildAdapterPosition(activity.rvGrid.focusedChild))
        assertEquals("1", activity.activeCategoryId)
    }

    @Test
    fun groupOrderIsKeptForBothMenus() {
        // A long click picks up group 3, DPAD_UP moves it above group 2, and DPAD_CENTER saves.
        // The swap is then checked in a new grid and in the list menu.
        val activity = openLiveTv(grid = true)
        activity.rvGridGroups.row(3).performLongClick()
        activity.press(KeyEvent.KEYCODE_DPAD_UP)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        activity.finish()

        val grid = openLiveTv(grid = true)
        assertEquals("Sports", grid.rvGridGroups.row(2).text(R.id.tvGridGroupName))
        assertEquals("News", grid.rvGridGroups.row(3).text(R.id.tvGridGroupName))
        grid.finish()
        val list = openLiveTv(grid = false)
        assertEquals("Sports", list.findViewById<RecyclerView>(R.id.rvGroups).row(2).text(R.id.tvGroupName))
    }

    @Test
    fun aGroupWithoutANameShowsBlankInBothMenus() {
        // Adds a category with a null name to the stub before opening. It appears at row 5, after
        // the stub's groups, with an empty label in both menus.
        stub.data.getAsJsonArray("live_categories").add(JsonParser.parseString("""{"category_id": "5", "category_name": null, "parent_id": 0}"""))
        val grid = openLiveTv(grid = true)
        assertEquals("", grid.rvGridGroups.row(5).text(R.id.tvGridGroupName))
        grid.finish()
        val list = openLiveTv(grid = false)
        assertEquals("", list.findViewById<RecyclerView>(R.id.rvGroups).row(5).text(R.id.tvGroupName))
    }

    @Test
    fun savedOrderPutsListedGroupsFirstAndNewOnesLast() {
        // Ids in the saved list come first, in that order. Unknown ids follow in their input
        // order, because sortedWith is stable, so "2" stays ahead of "9".
        val groups = listOf("1", "2", "3", "9").map { XtreamCategory(it, it, 0) }
        val sorted = groups.sortedWith(XtreamCategoryOrder(listOf("3", "1")))
        assertEquals(listOf("3", "1", "2", "9"), sorted.map { it.categoryId })
    }
}
