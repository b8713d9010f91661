/*
 * Drives a TV-remote movie browser and player: it loads VOD categories and then streams from the
 * Xtream API, builds the filter spinners from that data, and shows matching movies in a horizontal
 * list. Every change to the search text or a spinner runs applyAdvancedFilters, which rebuilds the
 * list adapter. Choosing a movie calls playVod, which shows a full-screen ExoPlayer with a custom
 * overlay (seek bar, time labels, play/pause icon) driven by one main-thread Handler. The
 * sidebar's focusability is switched off while data loads, while the search field has focus and
 * while a video is shown, then switched back on, so D-pad focus cannot leave the active area.
 */
package uptv.team.uptvplayer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.regex.Pattern
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import uptv.team.uptvplayer.data.AppConfig
import uptv.team.uptvplayer.data.RetrofitClient
import uptv.team.uptvplayer.data.SessionManager
import uptv.team.uptvplayer.data.XtreamCategory
import uptv.team.uptvplayer.data.XtreamVodStream

class MoviesActivity : BaseActivity() {

    /**
     * Created in onCreate before loadData runs, because loadData and playVod read the username,
     * password and device id from it.
     */
    private lateinit var sessionManager: SessionManager
    /**
     * Internal so that code outside this class, such as the list adapter, can reach the list;
     * every data change replaces its adapter through setupRecentAdapter.
     */
    internal lateinit var rvRecent: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var etAdvancedSearch: EditText

    private lateinit var spYearFrom: Spinner
    private lateinit var spYearTo: Spinner
    private lateinit var spGenreFilter: Spinner
    private lateinit var spRatingFrom: Spinner
    private lateinit var spRatingTo: Spinner
    private lateinit var btnResetFilters: Button

    private lateinit var exoPlayerView: PlayerView
    /**
     * Null until the first playVod call and set back to null by stopExoPlayer and onDestroy, so
     * each playback after a stop builds a new player.
     */
    private var exoPlayer: ExoPlayer? = null
    private lateinit var playerLoadingLayout: View
    private lateinit var tvLoadingText: TextView
    private lateinit var sidebarMovies: ViewGroup

    private lateinit var customPlayerOverlay: View
    private lateinit var ivCenterPlayPause: ImageView
    private lateinit var playerSeekBar: SeekBar
    private lateinit var tvTimeCurrent: TextView
    private lateinit var tvTimeTotal: TextView

    /**
     * One main-looper handler schedules the overlay auto-hide, the once-a-second progress refresh
     * and the delayed seek, so all of them run on the UI thread and can be cancelled by
     * removeCallbacks.
     */
    private val overlayHandler = Handler(Looper.getMainLooper())
    private val hideOverlayRunnable = Runnable { hidePlayerOverlay() }
    /**
     * Reposts itself every 1000 ms for as long as it is queued; only hidePlayerOverlay removes it,
     * so it runs only while the overlay is visible.
     */
    private val updateProgressRunnable = object : Runnable {
        override fun run() {
            updatePlayerProgress()
            overlayHandler.postDelayed(this, 1000)
        }
    }

    /**
     * True while the seek bar is being moved and for 500 ms after the seek is applied;
     * updatePlayerProgress skips its work while it is set, so the 1 s ticks cannot move the bar
     * back under the user's finger.
     */
    private var isUserSeeking = false
    /**
     * Debounced seek target: the bar's progress is read as a percentage of duration, so with a
     * 7,200,000 ms film and progress 25 the player seeks to 1,800,000 ms.
     */
    private val seekRunnable = Runnable {
        exoPlayer?.let { player ->
            if (player.duration > 0) player.seekTo((player.duration * playerSeekBar.progress) / 100)
        }
        overlayHandler.postDelayed({ isUserSeeking = false }, 500)
    }

    private lateinit var btnSideLive: View
    private lateinit var btnSideMovies: View
    private lateinit var btnSideSeries: View
    private lateinit var btnSideSettings: View

    /**
     * Full server list; filters always start from this list, never from what is on screen.
     */
    private var allVodStreams: List<XtreamVodStream> = emptyList()
    /**
     * Index 0 is always the added "ALL" entry and the rest follow server order; the genre spinner
     * is built from this same list, so a spinner position is also an index into it.
     */
    internal var allCategories: List<XtreamCategory> = emptyList()
    private var availableYears: List<String> = emptyList()

    /**
     * Spinner selection events are ignored while this is true; it is cleared only after the first
     * movie list has been loaded and shown.
     */
    private var isInitialLoad = true
    /**
     * -1 means no card is expanded; it is reset on every new adapter and read by the back-key
     * handling to collapse a card.
     */
    internal var expandedPosition: Int = -1

    /**
     * The order matters: views must exist before the sidebar listeners are attached, and loadData
     * writes to the progress bar and sidebar views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movies)
        sessionManager = SessionManager(this)
        initViews()
        setupSidebar()
        loadData()
    }

    /**
     * Returns the first four-digit run that starts with 19 or 20 anywhere in the title, even
     * inside a longer number: "Movie (1999)" gives "1999", and "Room 20245" gives "2024". Null,
     * empty or no match gives "".
     */
    internal fun extractYearFromTitle(title: String?): String {
        if (title.isNullOrEmpty()) return ""
        return try {
            val matcher = Pattern.compile("(19|20)\\d{2}").matcher(title)
            if (matcher.find()) matcher.group() else ""
        } catch (e: Exception) { "" }
    }

    /**
     * 0 means the title has no year; the year filter treats 0 as a special case.
     */
    private fun getYearIntFromTitle(title: String?): Int {
        return extractYearFromTitle(title).toIntOrNull() ?: 0
    }

    private fun initViews() {
        rvRecent = findViewById(R.id.rvRecent)
        progressBar = findViewById(R.id.progressBar)
        etAdvancedSearch = findViewById(R.id.etAdvancedSearch)

        spYearFrom = findViewById(R.id.spYearFrom)
        spYearTo = findViewById(R.id.spYearTo)
        spGenreFilter = findViewById(R.id.spGenreFilter)
        spRatingFrom = findViewById(R.id.spRatingFrom)
        spRatingTo = findViewById(R.id.spRatingTo)
        btnResetFilters = findViewById(R.id.btnResetFilters)

        exoPlayerView = findViewById(R.id.exoPlayerView)
        playerLoadingLayout = findViewById(R.id.playerLoadingLayout)
        tvLoadingText = findViewById(R.id.tvLoadingText)

        // Disable standard ExoPlayer controller completely
        exoPlayerView.useController = false

        customPlayerOverlay = findViewById(R.id.customPlayerOverlay)
        ivCenterPlayPause = findViewById(R.id.ivCenterPlayPause)
        playerSeekBar = findViewById(R.id.playerSeekBar)
        tvTimeCurrent = findViewById(R.id.tvTimeCurrent)
        tvTimeTotal = findViewById(R.id.tvTimeTotal)

        // Only user drags are handled here; when updatePlayerProgress sets the progress from code,
        // fromUser is false, so no seek is triggered.
        playerSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    isUserSeeking = true
                    exoPlayer?.let { player ->
                        if (player.duration > 0) {
                            // Only the time label follows the drag right away; the real seek waits
                            // for seekRunnable.
                            val newSeekTime = (player.duration * progress) / 100
                            tvTimeCurrent.text = formatTime(newSeekTime)
                        }
                    }
                    // Every step of the drag cancels the pending seek and starts an 800 ms wait
                    // again, so a run of D-pad presses leads to one seek after the user stops.
                    overlayHandler.removeCallbacks(seekRunnable)
                    overlayHandler.postDelayed(seekRunnable, 800)
                    resetOverlayTimer()
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        sidebarMovies = findViewById(R.id.sidebarMovies)
        btnSideLive = findViewById(R.id.btnSideLive)
        btnSideMovies = findViewById(R.id.btnSideMovies)
        btnSideSeries = findViewById(R.id.btnSideSeries)
        btnSideSettings = findViewById(R.id.btnSideSettings)

        // Marks the current section in the sidebar; this button has no click listener because it
        // is the current screen.
        btnSideMovies.isSelected = true

        // Horizontal layout, so D-pad left and right move between movie cards.
        rvRecent.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

        setupSearchListeners()
    }

    private fun setupSearchListeners() {
        // While the search field has focus the sidebar takes no focus, so D-pad moves from the
        // field cannot jump into the sidebar.
        etAdvancedSearch.setOnFocusChangeListener { _, hasFocus ->
            sidebarMovies.descendantFocusability = if (hasFocus) ViewGroup.FOCUS_BLOCK_DESCENDANTS else ViewGroup.FOCUS_AFTER_DESCENDANTS
        }

        etAdvancedSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // The filter runs on every keystroke, always over the full stream list.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { applyAdvancedFilters() }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Done or Enter moves focus to the results list and consumes the event; other editor
        // actions are left to the default handling.
        etAdvancedSearch.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                rvRecent.requestFocus()
                true
            } else false
        }

        btnResetFilters.setOnClickListener { resetFilters() }
    }

    /**
     * Clearing the text already triggers a filter pass through the TextWatcher; the final call
     * makes sure the spinner resets are applied too.
     */
    private fun resetFilters() {
        etAdvancedSearch.text.clear()
        // The year and genre spinners get adapters only after the movies load, so they are left
        // alone before then.
        if (spYearFrom.adapter != null) spYearFrom.setSelection(0)
        if (spYearTo.adapter != null) spYearTo.setSelection(0)
        if (spGenreFilter.adapter != null) spGenreFilter.setSelection(0)
        spRatingFrom.setSelection(0)
        spRatingTo.setSelection(0)
        applyAdvancedFilters()
    }

    /**
     * Each target replaces this screen: the new activity starts and this one finishes.
     */
    private fun setupSidebar() {
        btnSideLive.setOnClickListener { startActivity(Intent(this, MainActivity::class.java)); finish() }
        btnSideSeries.setOnClickListener { startActivity(Intent(this, SeriesActivity::class.java)); finish() }
        btnSideSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)); finish() }
    }

    private fun setSidebarFocusable(enable: Boolean) {
        sidebarMovies.descendantFocusability = if (enable) ViewGroup.FOCUS_AFTER_DESCENDANTS else ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    /**
     * Runs two requests one after the other: categories first, then movies from fetchMovies. If
     * either fails, the spinner is hidden and the sidebar unlocked, and the list stays empty.
     */
    private fun loadData() {
        progressBar.visibility = View.VISIBLE
        // Keeps focus out of the sidebar while nothing is loaded.
        setSidebarFocusable(false)

        val user = sessionManager.getUsername() ?: ""
        val pass = sessionManager.getPassword() ?: ""
        val deviceId = sessionManager.getDeviceId()

        RetrofitClient.api.getVodCategories(user, pass, deviceId).enqueue(object : Callback<List<XtreamCategory>> {
            override fun onResponse(call: Call<List<XtreamCategory>>, response: Response<List<XtreamCategory>>) {
                if (response.isSuccessful) {
                    val rawCats = response.body() ?: emptyList()
                    // Categories named "все фильмы" or "all movies", compared without case, are
                    // dropped, because the added "ALL" entry already covers every movie.
                    val filteredCats = rawCats.filter {
                        !it.categoryName.equals("все фильмы", ignoreCase = true) && !it.categoryName.equals("all movies", ignoreCase = true)
                    }
                    // A category with id "ALL" is added at index 0; applyAdvancedFilters treats
                    // spinner position 0 as that id and does not filter by genre.
                    allCategories = listOf(XtreamCategory("ALL", "ყველა ჟანრი", 0)) + filteredCats
                    fetchMovies(user, pass, deviceId)
                } else {
                    progressBar.visibility = View.GONE
                    setSidebarFocusable(true)
                }
            }
            override fun onFailure(call: Call<List<XtreamCategory>>, t: Throwable) { progressBar.visibility = View.GONE; setSidebarFocusable(true) }
        })
    }

    private fun fetchMovies(user: String, pass: String, deviceId: String) {
        RetrofitClient.api.getVodStreams(user, pass, deviceId).enqueue(object : Callback<List<XtreamVodStream>> {
            override fun onResponse(call: Call<List<XtreamVodStream>>, response: Response<List<XtreamVodStream>>) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    allVodStreams = response.body() ?: emptyList()
                    populateFiltersData()
                    // Only the first 50 streams are shown until a filter is applied, and focus
                    // goes to the first card.
                    updateMovieAdapter(allVodStreams.take(50), true)
                    // The sidebar is unlocked 1000 ms later, after the 300 ms focus request on the
                    // first card in updateMovieAdapter, so the sidebar cannot take focus first.
                    sidebarMovies.postDelayed({ setSidebarFocusable(true) }, 1000)
                    isInitialLoad = false
                } else {
                    setSidebarFocusable(true)
                }
            }
            override fun onFailure(call: Call<List<XtreamVodStream>>, t: Throwable) { progressBar.visibility = View.GONE; setSidebarFocusable(true) }
        })
    }

    /**
     * Builds the four kinds of spinner from the loaded data and gives all five spinners the same
     * selection listener.
     */
    private fun populateFiltersData() {
        val uniqueYears = mutableSetOf<String>()
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)

        for (stream in allVodStreams) {
            val yr = extractYearFromTitle(stream.name)
            if (yr.isNotEmpty()) uniqueYears.add(yr)
        }

        // If no title contains a year, it falls back to every year from the current year down to
        // 1970.
        if (uniqueYears.isEmpty()) {
            for (i in currentYear downTo 1970) uniqueYears.add(i.toString())
        }

        // Years are sorted in descending numeric order behind a leading "any" entry at position 0;
        // because that entry is not a number, applyAdvancedFilters reads it as "no bound".
        availableYears = listOf("ნებისმიერი") + uniqueYears.mapNotNull { it.toIntOrNull() }.sortedDescending().map { it.toString() }

        val yearAdapter = ArrayAdapter(this, R.layout.item_spinner_custom, availableYears)
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spYearFrom.adapter = yearAdapter
        // The "from" and "to" spinners share one adapter, so their positions mean the same years.
        spYearTo.adapter = yearAdapter

        // Genre names follow allCategories index by index; a null name becomes an empty entry so
        // the positions stay aligned.
        val genreNames = allCategories.map { it.categoryName ?: "" }
        val genreAdapter = ArrayAdapter(this, R.layout.item_spinner_custom, genreNames)
        genreAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spGenreFilter.adapter = genreAdapter

        // Position 0 again means any value; then come the whole ratings 1 to 10.
        val ratings = listOf("ნებისმიერი") + (1..10).map { it.toString() }
        val ratingAdapter = ArrayAdapter(this, R.layout.item_spinner_custom, ratings)
        ratingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spRatingFrom.adapter = ratingAdapter
        spRatingTo.adapter = ratingAdapter

        val filterListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (!isInitialLoad) applyAdvancedFilters()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        spYearFrom.onItemSelectedListener = filterListener
        spYearTo.onItemSelectedListener = filterListener
        spGenreFilter.onItemSelectedListener = filterListener
        spRatingFrom.onItemSelectedListener = filterListener
        spRatingTo.onItemSelectedListener = filterListener
    }

    /**
     * Reads all filter controls, turns the "any" entries into open bounds, and shows either the
     * default first 50 streams or every stream that matches all four tests.
     */
    private fun applyAdvancedFilters() {
        val query = etAdvancedSearch.text.toString().trim().lowercase()
        val selectedGenrePos = spGenreFilter.selectedItemPosition
        // Position 0 is the added "ALL" category; any other position indexes allCategories
        // directly.
        val selectedGenreId = if (selectedGenrePos > 0) allCategories[selectedGenrePos].categoryId else "ALL"

        // The "any" entries fail to parse, so the bounds fall back to 0 and 9999 for years and to
        // 0.0 and 10.0 for ratings.
        val selectedYearFrom = (spYearFrom.selectedItem as? String)?.toIntOrNull() ?: 0
        val selectedYearTo = (spYearTo.selectedItem as? String)?.toIntOrNull() ?: 9999
        val selectedRatingFrom = (spRatingFrom.selectedItem as? String)?.toDoubleOrNull() ?: 0.0
        val selectedRatingTo = (spRatingTo.selectedItem as? String)?.toDoubleOrNull() ?: 10.0

        val normQuery = smartNormalize(query)

        // When every control is at its default, the view goes back to the same first 50 streams
        // shown after loading, not to the full list.
        if (query.isEmpty() && selectedGenreId == "ALL" && selectedYearFrom == 0 && selectedYearTo == 9999 && selectedRatingFrom == 0.0 && selectedRatingTo == 10.0) {
            updateMovieAdapter(allVodStreams.take(50), false)
            return
        }

        val filtered = allVodStreams.filter { vod ->
            val title = vod.name?.lowercase() ?: ""
            // A title matches if it contains the lowercased query as is, or if the smartNormalize
            // form of the title contains the smartNormalize form of the query.
            val matchText = query.isEmpty() || title.contains(query) || smartNormalize(title).contains(normQuery)
            val matchGenre = selectedGenreId == "ALL" || vod.categoryId == selectedGenreId

            val vodYear = getYearIntFromTitle(vod.name)
            // A title without a year passes only while both year bounds are open. For example,
            // with "from" set to 2010 and "to" left at "any", "Foo 2015" passes and "Foo" is
            // excluded.
            val matchYear = if (vodYear == 0) {
                selectedYearFrom == 0 && selectedYearTo == 9999
            } else {
                vodYear >= selectedYearFrom && vodYear <= selectedYearTo
            }

            // A missing or non-numeric rating counts as 0.0, so such a movie passes only while the
            // lower rating bound is "any".
            val vodRating = vod.rating?.toDoubleOrNull() ?: 0.0
            val matchRating = vodRating >= selectedRatingFrom && vodRating <= selectedRatingTo

            matchText && matchGenre && matchYear && matchRating
        }
        updateMovieAdapter(filtered, false)
    }

    /**
     * Always builds a new adapter and collapses any expanded card, because positions in the old
     * list are no longer valid.
     */
    private fun updateMovieAdapter(dataList: List<XtreamVodStream>, setFocus: Boolean) {
        expandedPosition = -1
        setupRecentAdapter(dataList)
        if (setFocus && dataList.isNotEmpty()) {
            // The 300 ms delay gives RecyclerView time to lay out the first item; if its holder is
            // still missing, focus goes to the list itself.
            rvRecent.postDelayed({
                rvRecent.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                    ?: rvRecent.requestFocus()
            }, 300)
        }
    }

    /**
     * While the player is visible, keys control playback and the overlay; otherwise Back collapses
     * an expanded card, leaves the screen from the sidebar, or moves focus between the list and
     * the sidebar.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (exoPlayerView.visibility == View.VISIBLE) {
            // While the first loading text is shown, every key, Back included, is consumed; the
            // first buffering event hides that text and lets keys through.
            if (playerLoadingLayout.visibility == View.VISIBLE && tvLoadingText.visibility == View.VISIBLE) {
                return true
            }
            // Back first closes the overlay; with no overlay it asks before stopping playback.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (customPlayerOverlay.visibility == View.VISIBLE) hidePlayerOverlay()
                else showStopPlaybackDialog()
                return true
            }

            // With the overlay hidden, only center or Enter is handled here and it opens the
            // overlay.
            if (customPlayerOverlay.visibility == View.GONE) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    showPlayerOverlay(); return true
                }
            } else {
                // Any key while the overlay is shown restarts its 4 s auto-hide timer.
                resetOverlayTimer()
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    togglePlayPause(); return true
                }
                // Left and right go to the default handling, which moves the focused seek bar and
                // fires the debounced seek.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    return super.onKeyDown(keyCode, event)
                }
            }
            return super.onKeyDown(keyCode, event)
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Collapse comes first: the expanded index is cleared, all items are redrawn, and
            // focus goes back to the same card on the next frame, after it has been rebound.
            if (expandedPosition != -1) {
                val prev = expandedPosition
                expandedPosition = -1
                rvRecent.adapter?.notifyDataSetChanged()
                rvRecent.post { rvRecent.findViewHolderForAdapterPosition(prev)?.itemView?.requestFocus() }
                return true
            }
            // Back from any sidebar button opens the live screen and closes this one.
            if (btnSideLive.hasFocus() || btnSideMovies.hasFocus() || btnSideSeries.hasFocus() || btnSideSettings.hasFocus()) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
                return true
            }
            // Otherwise Back moves focus between the list and the movies sidebar button.
            if (rvRecent.hasFocus()) {
                btnSideMovies.requestFocus(); return true
            } else {
                rvRecent.requestFocus(); return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Fills the bar right away so it does not show old values until the first 1 s tick, then
     * starts the ticks and the hide timer.
     */
    private fun showPlayerOverlay() {
        customPlayerOverlay.visibility = View.VISIBLE
        playerSeekBar.requestFocus()
        updatePlayerProgress()
        // post rather than a direct call starts the self-repeating refresh loop.
        overlayHandler.post(updateProgressRunnable)
        resetOverlayTimer()
        updatePlayPauseIcon()
    }

    /**
     * Removes both pending tasks, so no progress updates or hide calls run while the overlay is
     * hidden, and gives focus back to the player view so key events reach onKeyDown.
     */
    private fun hidePlayerOverlay() {
        customPlayerOverlay.visibility = View.GONE
        overlayHandler.removeCallbacks(hideOverlayRunnable)
        overlayHandler.removeCallbacks(updateProgressRunnable)
        exoPlayerView.requestFocus()
    }

    /**
     * Removing before posting keeps at most one hide task queued, so the overlay hides 4000 ms
     * after the last interaction.
     */
    private fun resetOverlayTimer() {
        overlayHandler.removeCallbacks(hideOverlayRunnable)
        overlayHandler.postDelayed(hideOverlayRunnable, 4000)
    }

    /**
     * Does nothing when no player exists.
     */
    private fun togglePlayPause() {
        exoPlayer?.let { player ->
            if (player.isPlaying) player.pause() else player.play()
            updatePlayPauseIcon()
            resetOverlayTimer()
        }
    }

    private fun updatePlayPauseIcon() {
        exoPlayer?.let { ivCenterPlayPause.setImageResource(if (it.isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play) }
    }

    /**
     * The bar shows a percentage: 90,000 ms played of 360,000 ms gives progress 25. A duration
     * that is not positive (unknown or not loaded yet) is skipped.
     */
    private fun updatePlayerProgress() {
        if (isUserSeeking) return
        exoPlayer?.let { player ->
            val current = player.currentPosition
            val total = player.duration
            if (total > 0) {
                playerSeekBar.progress = ((current * 100) / total).toInt()
                tvTimeCurrent.text = formatTime(current)
                tvTimeTotal.text = formatTime(total)
            }
        }
    }

    /**
     * Converts milliseconds to whole seconds and drops hours when they are zero: 1,800,000 ms
     * gives "30:00", and 3,725,000 ms gives "01:02:05".
     */
    private fun formatTime(ms: Long): String {
        val s = ms / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) String.format("%02d:%02d:%02d", h, m, sec) else String.format("%02d:%02d", m, sec)
    }

    // === ფილმის დაკვრა ===
    internal fun playVod(vod: XtreamVodStream) {
        // Builds the stream URL from the base URL, "movie", the session credentials, the stream id
        // and the container extension (mp4 when none is given), then plays it in a full-screen
        // player.
        val user = sessionManager.getUsername()
        val pass = sessionManager.getPassword()
        var baseUrl = AppConfig.SERVER_URL
        // Adds a trailing slash to a base URL that lacks one, so the path parts join correctly.
        if (baseUrl.isNotEmpty() && !baseUrl.endsWith("/")) baseUrl += "/"

        val rawUrl = "${baseUrl}movie/$user/$pass/${vod.streamId}.${vod.containerExtension ?: "mp4"}"

        // The player is built only when none exists; stopExoPlayer releases it, so the first play
        // after a stop builds a new one.
        if (exoPlayer == null) {
            // 30 s connect and read timeouts, redirects allowed between http and https, and a
            // fixed user agent and Referer header are sent with every request.
            val httpFactory = DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(30000)
                .setReadTimeoutMs(30000)
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .setDefaultRequestProperties(mapOf("Referer" to "https://ge.movie/"))

            exoPlayer = ExoPlayer.Builder(this)
                .setMediaSourceFactory(
                    DefaultMediaSourceFactory(DefaultDataSource.Factory(this, httpFactory))
                )
                .build()
            exoPlayerView.player = exoPlayer
        }

        // The sidebar is locked so D-pad presses during playback cannot move focus out of the
        // player.
        setSidebarFocusable(false)
        exoPlayerView.visibility = View.VISIBLE
        // Both the spinner and the text are shown; while both are visible, onKeyDown consumes
        // every key.
        playerLoadingLayout.visibility = View.VISIBLE
        tvLoadingText.visibility = View.VISIBLE
        hidePlayerOverlay()

        // The focus request waits until the view has become visible.
        exoPlayerView.post { exoPlayerView.requestFocus() }

        try {
            // A new flag for each playVod call, captured by the listener, limits the HLS retry to
            // one attempt per play.
            var isRetryingAsHls = false
            exoPlayer?.setMediaItem(MediaItem.fromUri(Uri.parse(rawUrl)))
            exoPlayer?.prepare()
            exoPlayer?.play()
            exoPlayer?.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    when (state) {
                        // Buffering shows the spinner but hides the text, which lets keys through
                        // again.
                        Player.STATE_BUFFERING -> { playerLoadingLayout.visibility = View.VISIBLE; tvLoadingText.visibility = View.GONE }
                        Player.STATE_READY -> { playerLoadingLayout.visibility = View.GONE }
                        // At the end of the stream, the player is released and the list comes
                        // back.
                        Player.STATE_ENDED -> { stopExoPlayer() }
                    }
                }
                // A container parse error triggers one retry; any other error, or a second
                // failure, hides the spinner and shows a toast with the cause message, or the
                // error's own message when there is no cause.
                override fun onPlayerError(error: PlaybackException) {
                    // An unsupported container is retried once as an HLS stream
                    if (!isRetryingAsHls && error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED) {
                        isRetryingAsHls = true
                        playerLoadingLayout.visibility = View.VISIBLE
                        tvLoadingText.visibility = View.GONE
                        // Same URL, but the MIME type is set so ExoPlayer treats it as an HLS
                        // playlist instead of guessing from the extension.
                        val hlsMediaItem = MediaItem.Builder().setUri(Uri.parse(rawUrl)).setMimeType(MimeTypes.APPLICATION_M3U8).build()
                        exoPlayer?.setMediaItem(hlsMediaItem)
                        exoPlayer?.prepare()
                        exoPlayer?.play()
                    } else {
                        playerLoadingLayout.visibility = View.GONE
                        Toast.makeText(this@MoviesActivity, "ОШИБКА: ${error.cause?.message ?: error.message}", Toast.LENGTH_LONG).show()
                    }
                }
            })
        } catch (e: Exception) { stopExoPlayer() }
    }

    /**
     * Hides the overlay, which also cancels its timers, before the player is torn down, so no
     * progress tick reads a released player.
     */
    private fun stopExoPlayer() {
        hidePlayerOverlay()

        // წყვეტს ბმას Surface კომპონენტთან
        try {
            // The surface is detached and playback stopped before release; after that both the
            // field and the view's player are cleared, so the next playVod builds a new player.
            exoPlayer?.clearVideoSurface()
            exoPlayer?.stop()
            exoPlayer?.release()
            exoPlayer = null
            exoPlayerView.player = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Whatever happened above, the UI goes back to browsing: player hidden, sidebar unlocked,
        // focus on the list.
        exoPlayerView.visibility = View.GONE
        playerLoadingLayout.visibility = View.GONE
        setSidebarFocusable(true)
        rvRecent.requestFocus()
    }

    /**
     * Playback is only paused here; the player is kept so it can be used again.
     */
    override fun onStop() { super.onStop(); exoPlayer?.pause() }
    /**
     * Releases the player if one still exists and clears the field.
     */
    override fun onDestroy() {
        super.onDestroy()
        exoPlayer?.release()
        exoPlayer = null
    }

    /**
     * Yes stops and releases playback; No keeps playing and gives focus back to the player view.
     */
    private fun showStopPlaybackDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.dialog_exit_title))
        builder.setMessage(getString(R.string.dialog_exit_msg))
        builder.setPositiveButton(getString(R.string.dialog_yes)) { dialog, _ ->
            dialog.dismiss()
            stopExoPlayer()
        }
        builder.setNegativeButton(getString(R.string.dialog_no)) { dialog, _ ->
            dialog.dismiss()
            exoPlayerView.post { exoPlayerView.requestFocus() }
        }
        val dialog = builder.create()
        dialog.show()

        // AlertDialog buttons exist only after show(). Focusing No means a stray center press on
        // the remote keeps the film playing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.requestFocus()
    }

    /**
     * A new adapter for each list, built with the activity so it can reach members such as
     * expandedPosition and playVod.
     */
    private fun setupRecentAdapter(items: List<XtreamVodStream>) {
        rvRecent.adapter = RecentAdapter(items, this)
    }

    /**
     * Finds each card's views once, when the holder is created: the poster, the focus border, and
     * a detail area with title, genre, rating and plot.
     */
    class RecentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgPoster: ImageView = view.findViewById(R.id.imgPoster)
        val viewBorder: View = view.findViewById(R.id.viewFocusBorder)

        val hiddenLayout: View = view.findViewById(R.id.hiddenDetailLayout)
        val tvDetailTitle: TextView = view.findViewById(R.id.tvDetailTitle)
        val tvDetailGenre: TextView = view.findViewById(R.id.tvDetailGenre)
        val tvDetailRating: TextView = view.findViewById(R.id.tvDetailRating)
        val tvDetailPlot: TextView = view.findViewById(R.id.tvDetailPlot)
    }
}
