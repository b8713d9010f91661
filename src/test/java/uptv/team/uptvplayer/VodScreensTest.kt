package uptv.team.uptvplayer

import androidx.appcompat.app.AlertDialog
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uptv.team.uptvplayer.data.SessionManager
import uptv.team.uptvplayer.util.WatchProgressManager

@RunWith(RobolectricTestRunner::class)
class VodScreensTest : LoggedInTest() {

    /**
     * row() scrolls each position into view before reading it, so titles can be read from every
     * row, not only the ones on screen.
     */
    private fun RecyclerView.titles() = (0 until adapter!!.itemCount).map { row(it).text(R.id.tvDetailTitle) }

    private fun Spinner.choose(value: String) {
        // first throws if no entry equals the value, so a missing year, rating or genre fails the
        // test here.
        setSelection((0 until adapter.count).first { adapter.getItem(it) == value })
    }

    /**
     * A screen is done loading when its progress bar is gone and the sidebar lets focus into its
     * children again, whether the load worked or failed.
     */
    private fun waitForFreedSidebar(activity: android.app.Activity, sidebar: Int) = waitUntil {
        activity.findViewById<View>(R.id.progressBar).visibility == View.GONE &&
            activity.findViewById<ViewGroup>(sidebar).descendantFocusability == ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    @Test
    fun filmsFilterExpandAndPlayInTheEmbeddedPlayer() {
        // A category with a null name is appended to the panel's film categories.
        stub.data.getAsJsonArray("vod_categories").add(JsonParser.parseString("""{"category_id": "13", "category_name": null, "parent_id": 0}"""))
        val activity = launch(MoviesActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.rvRecent)
        // The five films are loaded before any filter is applied.
        waitUntil { list.adapter?.itemCount == 5 }

        // A genre without a name is a blank row of the genre list.
        val genres = activity.findViewById<Spinner>(R.id.spGenreFilter).adapter
        // The genre list still gets a row for the nameless category, with empty text rather than a
        // crash.
        assertEquals("", (genres.getDropDownView(genres.count - 1, null, list) as TextView).text.toString())

        // "spider man" is not in "Spider-Man", but it matches once both are normalized.
        activity.findViewById<EditText>(R.id.etAdvancedSearch).setText("spider man")
        waitUntil { list.titles() == listOf("Spider-Man Returns (2021)") }
        activity.findViewById<Button>(R.id.btnResetFilters).performClick()
        waitUntil { list.adapter?.itemCount == 5 }

        // Each filter is reset before the next, so only one applies at a time. From 2019 leaves
        // the 2019 and 2021 films, and from rating 7 leaves two others.
        activity.findViewById<Spinner>(R.id.spYearFrom).choose("2019")
        waitUntil { list.titles() == listOf("The Long Road (2019)", "Spider-Man Returns (2021)") }
        activity.findViewById<Button>(R.id.btnResetFilters).performClick()
        activity.findViewById<Spinner>(R.id.spRatingFrom).choose("7")
        waitUntil { list.titles() == listOf("The Long Road (2019)", "მიმინო (1977)") }
        activity.findViewById<Button>(R.id.btnResetFilters).performClick()
        activity.findViewById<Spinner>(R.id.spGenreFilter).choose("Comedy")
        // The Comedy genre keeps three of the five films.
        waitUntil { list.adapter?.itemCount == 3 }
        activity.findViewById<Button>(R.id.btnResetFilters).performClick()
        waitUntil { list.adapter?.itemCount == 5 }

        // The first click only expands the row's details; clicking the expanded row again starts
        // playback in the embedded player.
        list.row(1).performClick()
        waitUntil { activity.expandedPosition == 1 && list.row(1).findViewById<View>(R.id.hiddenDetailLayout).visibility == View.VISIBLE }
        list.row(1).performClick()
        val playerView = activity.findViewById<PlayerView>(R.id.exoPlayerView)
        // The address is checked right after the click, before loading ends, so the media item is
        // set at once.
        assertEquals("${stub.url}/movie/$USER/$PASS/1002.mkv", playerView.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        waitUntil { activity.findViewById<View>(R.id.playerLoadingLayout).visibility == View.GONE }
        // Films last long enough to use the player.
        waitUntil { playerView.player!!.duration > 30_000 }

        // Center shows the overlay and back hides it. A second back asks whether to stop, and
        // confirming hides the player view.
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        val overlay = activity.findViewById<View>(R.id.customPlayerOverlay)
        assertEquals(View.VISIBLE, overlay.visibility)
        activity.press(KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, overlay.visibility)
        activity.press(KeyEvent.KEYCODE_BACK)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { playerView.visibility == View.GONE }
    }

    @Test
    fun aFailedLoadStopsTheSpinnerAndFreesTheSidebar() {
        // The categories are refused to an expired account.
        SessionManager(context).saveAuth("555000111", "4321")
        // With the expired account the categories are refused, and both screens must still free
        // their sidebars.
        waitForFreedSidebar(launch(MoviesActivity::class.java), R.id.sidebarMovies)
        waitForFreedSidebar(launch(SeriesActivity::class.java), R.id.sidebarSeries)

        // The categories arrive, but the list fails: films can't be read, series get a server error.
        SessionManager(context).saveAuth(USER, PASS)
        // Replacing the lists with a plain string makes the films unreadable and the series a
        // server error, per the comment above.
        stub.data.add("vod_streams", JsonPrimitive("none"))
        stub.data.add("series", JsonPrimitive("none"))
        waitForFreedSidebar(launch(MoviesActivity::class.java), R.id.sidebarMovies)
        waitForFreedSidebar(launch(SeriesActivity::class.java), R.id.sidebarSeries)
    }

    @Test
    fun seriesDetailsClosedBeforeTheReplyLoadNoImages() {
        // A cover address is set so the series reply would start an image load.
        stub.data.getAsJsonArray("series")[0].asJsonObject.addProperty("cover", stub.url + "/cover.png")
        val open = Intent(context, SeriesDetailsActivity::class.java).putExtra("SERIES_ID", 501)
        // The activity is created and destroyed at once, before the panel can reply.
        Robolectric.buildActivity(SeriesDetailsActivity::class.java, open).create().destroy()
        // The reply would have come by now; a load for the destroyed screen would throw here.
        val end = System.currentTimeMillis() + 1000
        // Waiting a second on the main looper lets the late reply arrive while the screen is
        // already destroyed.
        waitUntil { System.currentTimeMillis() > end }
    }

    @Test
    fun seriesOpenDetailsSeasonsEpisodesAndContinueWatching() {
        val activity = launch(SeriesActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.rvRecent)
        waitUntil { list.adapter?.itemCount == 3 }
        // Titles are listed in the panel's order, and a series with no year shows no year part.
        assertEquals(listOf("ოჯახური ამბები (2018)", "City Detectives (2020)", "Морской патруль"), list.titles())
        // As with films, the first click expands and the second opens the details screen with
        // SERIES_ID.
        list.row(1).performClick()
        list.row(1).performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(501, open.getIntExtra("SERIES_ID", 0))

        val details = launch(SeriesDetailsActivity::class.java, open)
        val seasons = details.findViewById<RecyclerView>(R.id.rvSeasons)
        val episodes = details.findViewById<RecyclerView>(R.id.rvEpisodes)
        // Three seasons load and the third season's name contains 10. The first season shown has
        // two episodes.
        waitUntil { seasons.adapter?.itemCount == 3 }
        assertEquals("Crime | Rating: 8.2", details.window.decorView.text(R.id.tvMeta))
        assertTrue(seasons.row(2).text(R.id.tvSeasonName).contains("10"))
        assertEquals(2, episodes.adapter!!.itemCount)
        episodes.row(1).performClick()
        val play = shadowOf(details).nextStartedActivity
        // Clicking an episode starts the player with the episode's address, built from the account
        // and the episode's id and extension.
        assertEquals("${stub.url}/series/$USER/$PASS/5012.mp4", play.getStringExtra("VIDEO_URL"))

        // The saved progress is for season 2, episode 1. The continue button opens that season,
        // which has one episode, titled Return.
        WatchProgressManager(context).saveSeriesProgress(501, "2", "1")
        val back = launch(SeriesDetailsActivity::class.java, open)
        val resume = back.findViewById<Button>(R.id.btnContinueWatching)
        waitUntil { resume.visibility == View.VISIBLE }
        resume.performClick()
        waitUntil { back.findViewById<RecyclerView>(R.id.rvEpisodes).adapter?.itemCount == 1 }
        // The episode title has a numbered prefix before ". ", which is cut off here.
        assertEquals("Return", back.findViewById<RecyclerView>(R.id.rvEpisodes).row(0).text(R.id.tvEpisodeTitle).substringAfter(". "))
    }

    @Test
    fun episodePlayerShowsTheOverlayAndSavesProgress() {
        val intent = Intent(context, PlayerActivity::class.java)
            .putExtra("VIDEO_URL", "${stub.url}/series/$USER/$PASS/5021.mkv")
            .putExtra("IS_SERIES", true).putExtra("SERIES_ID", 501)
            .putExtra("SEASON_NUM", "2").putExtra("EPISODE_NUM", "1")
        val activity = launch(PlayerActivity::class.java, intent)
        // Progress for season 2, episode 1 is saved from the intent extras once the player starts,
        // before loading ends.
        waitUntil { WatchProgressManager(context).getSeriesProgress(501) == WatchProgressManager.SeriesProgress("2", "1") }
        waitUntil { activity.findViewById<View>(R.id.loadingLayout).visibility == View.GONE }
        // The duration check makes sure a real file loaded before keys are sent.
        waitUntil { activity.findViewById<PlayerView>(R.id.playerView).player!!.duration > 30_000 }
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.customPlayerOverlay).visibility)
        // The first back hides the overlay; the second opens a dialog instead of closing the
        // screen.
        activity.press(KeyEvent.KEYCODE_BACK)
        activity.press(KeyEvent.KEYCODE_BACK)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
