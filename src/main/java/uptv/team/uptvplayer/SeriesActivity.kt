/*
 * Shows the series catalogue as a horizontal row of cards with a sidebar, a text search and
 * spinner filters for year, genre and rating. On creation it requests the categories and then,
 * only if that succeeds, the full series list from the API, fills the filter spinners from that
 * data, and shows the 50 most recently modified series. Each search keystroke or spinner change
 * reruns applyAdvancedFilters over the cached allSeries and replaces the adapter. Cards use a
 * two-step select: the first click expands a card and dims the others, the second opens the
 * details screen, and Back collapses an expanded card first. Sidebar focus is blocked while
 * loading and while the search field has focus.
 */
package uptv.team.uptvplayer

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.util.Calendar
import java.util.regex.Pattern

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import uptv.team.uptvplayer.data.RetrofitClient
import uptv.team.uptvplayer.data.SessionManager
import uptv.team.uptvplayer.data.XtreamCategory
import uptv.team.uptvplayer.data.XtreamSeries

class SeriesActivity : BaseActivity() {

    private lateinit var rvRecent: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var sessionManager: SessionManager
    
    // Search and Filters
    private lateinit var etAdvancedSearch: EditText
    private lateinit var spYearFrom: Spinner
    private lateinit var spYearTo: Spinner
    private lateinit var spGenreFilter: Spinner
    private lateinit var spRatingFrom: Spinner
    private lateinit var spRatingTo: Spinner
    private lateinit var btnResetFilters: Button
    private lateinit var sidebarSeries: ViewGroup

    /**
     * Full unfiltered list from the last successful fetch; every filter pass and the default view
     * start from this list.
     */
    private var allSeries: List<XtreamSeries> = emptyList()
    /**
     * Index 0 is always the synthetic "ALL" entry added in loadData, so spinner positions in
     * spGenreFilter map one-to-one onto this list.
     */
    private var allCategories: List<XtreamCategory> = emptyList()
    /**
     * Holds the year spinner labels: the "any" label at index 0, then the years in descending
     * order.
     */
    private var availableYears: List<String> = emptyList()

    /**
     * Guards the spinner listener so selections made while the spinners are first filled do not
     * trigger filtering; fetchSeries sets it to false after the first list is shown.
     */
    private var isInitialLoad = true

    // სერიალების გახსნის მექანიზმისთვის
    private var expandedPosition = -1

    private lateinit var btnSideLive: View
    private lateinit var btnSideMovies: View
    private lateinit var btnSideSeries: View
    private lateinit var btnSideSettings: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series)
        sessionManager = SessionManager(this)
        initViews()
        setupSidebar()
        loadData()
    }

    private fun initViews() {
        rvRecent = findViewById(R.id.rvRecent)
        progressBar = findViewById(R.id.progressBar)
        
        // Filters and search
        etAdvancedSearch = findViewById(R.id.etAdvancedSearch)
        spYearFrom = findViewById(R.id.spYearFrom)
        spYearTo = findViewById(R.id.spYearTo)
        spGenreFilter = findViewById(R.id.spGenreFilter)
        spRatingFrom = findViewById(R.id.spRatingFrom)
        spRatingTo = findViewById(R.id.spRatingTo)
        btnResetFilters = findViewById(R.id.btnResetFilters)
        sidebarSeries = findViewById(R.id.sidebarSeries)

        btnSideLive = findViewById(R.id.btnSideLive)
        btnSideMovies = findViewById(R.id.btnSideMovies)
        btnSideSeries = findViewById(R.id.btnSideSeries)
        btnSideSettings = findViewById(R.id.btnSideSettings)

        // Marks the series entry as the current screen in the sidebar; this button gets no click
        // listener in setupSidebar.
        btnSideSeries.isSelected = true

        // Cards scroll sideways, so D-pad left and right move between them.
        rvRecent.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        setupSearchListeners()
    }

    private fun setupSearchListeners() {
        // While the search field has focus, the sidebar refuses focus, so D-pad moves from the
        // field cannot land in the sidebar.
        etAdvancedSearch.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                sidebarSeries.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            } else {
                sidebarSeries.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            }
        }

        etAdvancedSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                applyAdvancedFilters()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Done or an Enter key-down moves focus to the card row; returning true consumes the key
        // so the keyboard action stops there.
        etAdvancedSearch.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                rvRecent.requestFocus()
                true
            } else false
        }

        btnResetFilters.setOnClickListener {
            resetFilters()
        }
    }

    private fun resetFilters() {
        // Clearing the text also fires the TextWatcher, so filters run once from here before the
        // spinner resets.
        etAdvancedSearch.text.clear()
        // The year and genre spinners have no adapter until populateFiltersData runs, so
        // setSelection is skipped for them until the data has loaded.
        if (spYearFrom.adapter != null) spYearFrom.setSelection(0)
        if (spYearTo.adapter != null) spYearTo.setSelection(0)
        if (spGenreFilter.adapter != null) spGenreFilter.setSelection(0)
        spRatingFrom.setSelection(0)
        spRatingTo.setSelection(0)
        // Runs the filter explicitly with every control at its default, which takes the
        // early-return path and restores the latest-50 view.
        applyAdvancedFilters()
    }

    /**
     * Each sidebar button starts its activity and finishes this one, so the screens replace one
     * another instead of stacking.
     */
    private fun setupSidebar() {
        btnSideLive.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish() 
        }
        btnSideMovies.setOnClickListener {
            startActivity(Intent(this, MoviesActivity::class.java))
            finish() 
        }
        btnSideSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
            finish() 
        }
    }

    /**
     * BLOCK_DESCENDANTS keeps every sidebar button from taking focus; AFTER_DESCENDANTS lets the
     * buttons take focus again.
     */
    private fun setSidebarFocusable(enable: Boolean) {
        if (enable) {
            sidebarSeries.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        } else {
            sidebarSeries.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
    }

    // Year extraction from series name
    private fun extractYearFromTitle(title: String?): String {
        // Returns the first four-digit run starting with 19 or 20, so "Dark 2017" gives "2017",
        // "Show 1080p" gives "" and "Title 2049 (2019)" gives "2049".
        if (title.isNullOrEmpty()) return ""
        return try {
            val pattern = Pattern.compile("(19|20)\\d{2}")
            val matcher = pattern.matcher(title)
            if (matcher.find()) {
                matcher.group()
            } else {
                ""
            }
        } catch (_: Exception) { "" }
    }

    /**
     * Gives 0 when the title holds no year; the filter treats 0 as "no year".
     */
    private fun getYearIntFromTitle(title: String?): Int {
        val yearStr = extractYearFromTitle(title)
        return yearStr.toIntOrNull() ?: 0
    }

    /**
     * Categories must load first because fetchSeries is only called from their success path. On an
     * error or failure the progress bar hides, the sidebar is released and the lists stay empty.
     */
    private fun loadData() {
        progressBar.visibility = View.VISIBLE
        setSidebarFocusable(false)
        val username = sessionManager.getUsername() ?: ""
        val password = sessionManager.getPassword() ?: ""
        val deviceId = sessionManager.getDeviceId()

        RetrofitClient.api.getSeriesCategories(username, password, deviceId).enqueue(object : Callback<List<XtreamCategory>> {
            override fun onResponse(call: Call<List<XtreamCategory>>, response: Response<List<XtreamCategory>>) {
                if (response.isSuccessful) {
                    val rawCategories = response.body() ?: emptyList()
                    // The server's own "all series" category is dropped, compared
                    // case-insensitively, and the synthetic "ALL" entry takes its place at index
                    // 0.
                    val filtered = rawCategories.filter { !it.categoryName.equals("all series", ignoreCase = true) }
                    val allCategory = XtreamCategory("ALL", "ყველა ჟანრი", 0)
                    allCategories = listOf(allCategory) + filtered
                    
                    fetchSeries(username, password)
                } else {
                    progressBar.visibility = View.GONE
                    setSidebarFocusable(true)
                }
            }
            override fun onFailure(call: Call<List<XtreamCategory>>, t: Throwable) { progressBar.visibility = View.GONE; setSidebarFocusable(true) }
        })
    }

    /**
     * Shows the 50 newest series by lastModified; a missing or non-numeric value sorts as 0, so
     * such series come last.
     */
    private fun fetchSeries(user: String, pass: String) {
        val deviceId = sessionManager.getDeviceId()
        RetrofitClient.api.getSeries(user, pass, deviceId).enqueue(object : Callback<List<XtreamSeries>> {
            override fun onResponse(call: Call<List<XtreamSeries>>, response: Response<List<XtreamSeries>>) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    allSeries = response.body() ?: emptyList()
                    populateFiltersData()
                    
                    val latest = allSeries.sortedByDescending { it.lastModified?.toLongOrNull() ?: 0L }.take(50)
                    updateAdapter(latest, true)
                    
                    // Sidebar focus returns one second later, after the 300 ms first-card focus
                    // request in updateAdapter, so initial focus lands on the list rather than the
                    // sidebar.
                    sidebarSeries.postDelayed({ setSidebarFocusable(true) }, 1000)
                    isInitialLoad = false
                } else {
                    setSidebarFocusable(true)
                }
            }
            override fun onFailure(call: Call<List<XtreamSeries>>, t: Throwable) { progressBar.visibility = View.GONE; setSidebarFocusable(true) }
        })
    }

    /**
     * Builds the spinner data from allSeries and allCategories, so it must run after both have
     * been fetched.
     */
    private fun populateFiltersData() {
        // Scan years from titles
        val yearsSet = LinkedHashSet<String>()
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        for (item in allSeries) {
            val year = extractYearFromTitle(item.name)
            if (year.isNotEmpty()) yearsSet.add(year)
        }

        // When no title contains a year, the spinners offer every year from the current one down
        // to 1970, so they are never empty of years.
        if (yearsSet.isEmpty()) {
            for (y in currentYear downTo 1970) { yearsSet.add(y.toString()) }
        }

        val sortedYears = yearsSet.mapNotNull { it.toIntOrNull() }.sortedDescending().map { it.toString() }
        availableYears = listOf("ნებისმიერი") + sortedYears

        val yearAdapter = ArrayAdapter(this, R.layout.item_spinner_custom, availableYears)
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // From and To share one adapter, so both list exactly the same labels.
        spYearFrom.adapter = yearAdapter
        spYearTo.adapter = yearAdapter

        // Names are taken in allCategories order, which keeps spinner position equal to list index
        // for the lookup in applyAdvancedFilters.
        val catNames = allCategories.map { it.categoryName ?: "" }
        val catAdapter = ArrayAdapter(this, R.layout.item_spinner_custom, catNames)
        catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spGenreFilter.adapter = catAdapter

        // Rating choices are the "any" label followed by 1 to 10.
        val ratings = listOf("ნებისმიერი") + (1..10).map { it.toString() }
        val ratingAdapter = ArrayAdapter(this, R.layout.item_spinner_custom, ratings)
        ratingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spRatingFrom.adapter = ratingAdapter
        spRatingTo.adapter = ratingAdapter

        // One listener serves all five spinners; any change reruns the full filter.
        val listener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                if (!isInitialLoad) applyAdvancedFilters()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        spYearFrom.onItemSelectedListener = listener
        spYearTo.onItemSelectedListener = listener
        spGenreFilter.onItemSelectedListener = listener
        spRatingFrom.onItemSelectedListener = listener
        spRatingTo.onItemSelectedListener = listener
    }

    /**
     * Combines every control into one pass over allSeries; each unset spinner widens its range to
     * the full span.
     */
    private fun applyAdvancedFilters() {
        val searchTxt = etAdvancedSearch.text.toString().trim().lowercase()
        
        val catPos = spGenreFilter.selectedItemPosition
        // Position 0 is the synthetic "ALL" category; any other position indexes allCategories
        // directly.
        val targetCatId = if (catPos > 0) allCategories[catPos].categoryId else "ALL"
        
        val yearFrom = spYearFrom.selectedItem as? String ?: "ნებისმიერი"
        val yearTo = spYearTo.selectedItem as? String ?: "ნებისმიერი"
        val ratFrom = spRatingFrom.selectedItem as? String ?: "ნებისმიერი"
        val ratTo = spRatingTo.selectedItem as? String ?: "ნებისმიერი"

        // With every control at its default, the latest-50 view is shown instead of the whole
        // catalogue.
        if (searchTxt.isEmpty() && targetCatId == "ALL" && yearFrom == "ნებისმიერი" && yearTo == "ნებისმიერი" && ratFrom == "ნებისმიერი" && ratTo == "ნებისმიერი") {
            updateAdapter(allSeries.sortedByDescending { it.lastModified?.toLongOrNull() ?: 0L }.take(50), false)
            return
        }

        // Unset bounds become 0 and 9999 for years and 0.0 and 10.0 for ratings. For example, From
        // "2015" with To unset gives 2015..9999; if From is later than To, the range is empty and
        // no series with a year matches.
        val yF = yearFrom.toIntOrNull() ?: 0
        val yT = yearTo.toIntOrNull() ?: 9999
        val rF = ratFrom.toDoubleOrNull() ?: 0.0
        val rT = ratTo.toDoubleOrNull() ?: 10.0
        val normSearch = smartNormalize(searchTxt)

        val filtered = allSeries.filter { item ->
            val name = item.name?.lowercase() ?: ""
            // A name matches on a plain lowercase substring or on the smartNormalize forms of both
            // name and query.
            val matchName = searchTxt.isEmpty() || name.contains(searchTxt) || smartNormalize(name).contains(normSearch)
            val matchCat = targetCatId == "ALL" || item.categoryId == targetCatId
            
            val itemYear = getYearIntFromTitle(item.name)
            // A series with no year in its title passes only when both year spinners are unset.
            val matchYear = if (itemYear == 0) {
                yF == 0 && yT == 9999
            } else {
                itemYear in yF..yT
            }
            
            // A missing or non-numeric rating counts as 0.0, so with From "7" (range 7.0..10.0)
            // such series drop out while "8.2" passes.
            val itemRat = item.rating?.toDoubleOrNull() ?: 0.0
            val matchRat = itemRat in rF..rT
            
            matchName && matchCat && matchYear && matchRat
        }
        updateAdapter(filtered, false)
    }

    /**
     * Any rebuild collapses the expanded card. Focus is only moved for the initial load, by
     * focusing the first card after 300 ms, or the list if that card is not laid out yet.
     */
    private fun updateAdapter(items: List<XtreamSeries>, shouldRequestFocus: Boolean) {
        expandedPosition = -1
        setupAdapter(items)
        if (shouldRequestFocus && items.isNotEmpty()) {
            rvRecent.postDelayed({
                val holder = rvRecent.findViewHolderForAdapterPosition(0)
                if (holder?.itemView != null) holder.itemView.requestFocus() else rvRecent.requestFocus()
            }, 300)
        }
    }

    /**
     * Back is handled in stages: first collapse an expanded card, then leave the sidebar for the
     * main screen, then move from the list to the sidebar, otherwise focus the list. Back never
     * reaches super here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (expandedPosition != -1) {
                val oldPosition = expandedPosition
                expandedPosition = -1
                rvRecent.adapter?.notifyDataSetChanged()
                // Focus is restored after the rebind so the collapsed card keeps focus.
                rvRecent.post { rvRecent.findViewHolderForAdapterPosition(oldPosition)?.itemView?.requestFocus() }
                return true
            }

            // თუ Sidebar-შია, Main-ზე გადადი
            if (btnSideLive.hasFocus() || btnSideMovies.hasFocus() || btnSideSeries.hasFocus() || btnSideSettings.hasFocus()) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
                return true
            }

            // თუ Content-შია, Sidebar-ზე გადადი (პატარა ფოკუსის შეცვლა)
            if (rvRecent.hasFocus()) {
                btnSideSeries.requestFocus()
                return true
            }

            // Otherwise move focus to the content list
            rvRecent.requestFocus()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Passes the series id, name, cover and plot as extras under these keys to the details screen.
     */
    private fun openSeriesDetails(item: XtreamSeries) {
        val intent = Intent(this, SeriesDetailsActivity::class.java)
        intent.putExtra("SERIES_ID", item.seriesId)
        intent.putExtra("SERIES_NAME", item.name)
        intent.putExtra("SERIES_COVER", item.cover)
        intent.putExtra("SERIES_PLOT", item.plot)
        startActivity(intent)
    }

    /**
     * Builds a new adapter over the given list each time; the list is captured and never changed
     * in place.
     */
    private fun setupAdapter(items: List<XtreamSeries>) {
        rvRecent.adapter = object : RecyclerView.Adapter<SeriesViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeriesViewHolder {
                // Clipping is turned off on the list and its parent so scaled cards (1.10 on
                // focus, 1.15 when expanded) can draw past their bounds.
                parent.clipChildren = false
                parent.clipToPadding = false
                (parent.parent as? ViewGroup)?.clipChildren = false
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vod_recent, parent, false)
                return SeriesViewHolder(view)
            }

            override fun onBindViewHolder(holder: SeriesViewHolder, position: Int) {
                val item = items[position]
                holder.tvDetailTitle.text = item.name

                // Series whose category id matches no known category show "Series".
                val categoryName = allCategories.find { it.categoryId == item.categoryId }?.categoryName ?: "Series"
                val year = extractYearFromTitle(item.name)
                holder.tvDetailGenre.text = if(year.isNotEmpty()) "$categoryName | $year" else categoryName
                
                holder.tvDetailRating.text = "Rating: ${item.rating ?: "N/A"}"
                
                if (!item.plot.isNullOrEmpty()) {
                    holder.tvDetailPlot.text = item.plot
                } else {
                    holder.tvDetailPlot.text = "დააჭირეთ ОК სეზონების სანახავად"
                }

                if (!item.cover.isNullOrEmpty()) {
                    Glide.with(holder.itemView.context)
                        .load(item.cover)
                        .into(holder.imgPoster)
                } else {
                    holder.imgPoster.setImageResource(R.drawable.ic_movie)
                }

                // The expanded card shows its hidden detail layout, enlarged and raised; while any
                // card is expanded, all others are dimmed to 0.2 alpha.
                if (position == expandedPosition) {
                    holder.hiddenLayout.visibility = View.VISIBLE
                    holder.hiddenLayout.alpha = 1f
                    holder.itemView.scaleX = 1.15f
                    holder.itemView.scaleY = 1.15f
                    holder.itemView.elevation = 20f
                    holder.itemView.alpha = 1.0f
                } else {
                    holder.hiddenLayout.visibility = View.GONE
                    holder.hiddenLayout.alpha = 0f
                    holder.itemView.scaleX = 1f
                    holder.itemView.scaleY = 1f
                    holder.itemView.elevation = 0f
                    holder.itemView.alpha = if (expandedPosition != -1) 0.2f else 1.0f
                }

                holder.itemView.setOnClickListener {
                    // The holder position is read at click time, because the bound position can be
                    // stale; NO_POSITION means the holder is being removed.
                    val currentPos = holder.adapterPosition
                    if (currentPos == RecyclerView.NO_POSITION) return@setOnClickListener

                    // A second click on the already expanded card opens the details; a click on
                    // any other card expands that card and rebinds all cards to update dimming.
                    if (expandedPosition == currentPos) {
                        openSeriesDetails(item)
                    } else {
                        expandedPosition = currentPos
                        notifyDataSetChanged()
                        rvRecent.post {
                            rvRecent.findViewHolderForAdapterPosition(currentPos)?.itemView?.requestFocus()
                        }
                    }
                }

                // The border follows focus. The 1.10 focus zoom is only applied when no card is
                // expanded, and a card losing focus keeps its scale if it is the expanded one.
                holder.itemView.setOnFocusChangeListener { view, hasFocus ->
                    val currentPos = holder.adapterPosition
                    holder.viewBorder.visibility = if (hasFocus) View.VISIBLE else View.INVISIBLE
                    
                    if (hasFocus && expandedPosition == -1) {
                        view.animate().scaleX(1.10f).scaleY(1.10f).setDuration(150).start()
                    } else if (!hasFocus && expandedPosition != currentPos) {
                        view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    }
                }
            }
            override fun getItemCount() = items.size
        }
    }

    /**
     * Caches the card's child views once per holder so binding does not repeat the lookups.
     */
    class SeriesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgPoster: ImageView = view.findViewById(R.id.imgPoster)
        val viewBorder: View = view.findViewById(R.id.viewFocusBorder)
        val hiddenLayout: View = view.findViewById(R.id.hiddenDetailLayout)
        val tvDetailTitle: TextView = view.findViewById(R.id.tvDetailTitle)
        val tvDetailGenre: TextView = view.findViewById(R.id.tvDetailGenre)
        val tvDetailRating: TextView = view.findViewById(R.id.tvDetailRating)
        val tvDetailPlot: TextView = view.findViewById(R.id.tvDetailPlot)
    }
}
