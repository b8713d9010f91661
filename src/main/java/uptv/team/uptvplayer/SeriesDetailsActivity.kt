/*
 * Shows one series' details and lets the user pick a season and then an episode to play. onCreate
 * fills the header from the intent extras, then loadDetails fetches the series info. The reply
 * fills allEpisodesMap and sortedSeasonNumbers, which both adapters and the continue button read.
 * currentSeasonIndex is the one shared selection: season clicks and the continue button change it,
 * and playEpisode reads it. Choosing an episode builds a stream URL from the session credentials
 * and opens PlayerActivity.
 */
package uptv.team.uptvplayer

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import uptv.team.uptvplayer.data.AppConfig
import uptv.team.uptvplayer.data.RetrofitClient
import uptv.team.uptvplayer.data.SessionManager
import uptv.team.uptvplayer.data.XtreamEpisode
import uptv.team.uptvplayer.data.XtreamSeriesInfoResponse
import uptv.team.uptvplayer.util.WatchProgressManager

class SeriesDetailsActivity : BaseActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var progressManager: WatchProgressManager

    private lateinit var imgBackdrop: ImageView
    private lateinit var imgPoster: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvMeta: TextView
    private lateinit var tvPlot: TextView
    private lateinit var btnContinueWatching: Button

    private lateinit var rvSeasons: RecyclerView
    private lateinit var rvEpisodes: RecyclerView
    private lateinit var progressBar: ProgressBar

    /**
     * Taken from the launching intent; 0 is used when no SERIES_ID extra was passed, and that
     * value still goes to the request.
     */
    private var seriesId: Int = 0
    private var seriesName: String = ""
    private var seriesCover: String = ""

    /**
     * Season key to that season's episodes, exactly as the server returned them; it stays empty
     * until a reply with episodes arrives.
     */
    private var allEpisodesMap: Map<String, List<XtreamEpisode>> = emptyMap()
    /**
     * Keys of allEpisodesMap in display order, so a position in rvSeasons is an index into this
     * list.
     */
    private var sortedSeasonNumbers: List<String> = emptyList()
    /**
     * Position in sortedSeasonNumbers of the highlighted season; the season adapter compares each
     * position with it when binding.
     */
    private var currentSeasonIndex = 0

    /**
     * The series info request, cancelled when the screen closes before the reply arrives.
     */
    private var detailsCall: Call<XtreamSeriesInfoResponse>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_details)

        sessionManager = SessionManager(this)
        progressManager = WatchProgressManager(this)

        seriesId = intent.getIntExtra("SERIES_ID", 0)
        seriesName = intent.getStringExtra("SERIES_NAME") ?: ""
        seriesCover = intent.getStringExtra("SERIES_COVER") ?: ""
        val plotIntent = intent.getStringExtra("SERIES_PLOT")

        initViews()
        // Shows the header from the extras at once, so the screen is not blank while the request
        // below is in flight.
        setupInitialData(plotIntent)
        loadDetails()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, for example after leaving the player, so the button
        // shows the latest saved episode. On the first resume no seasons are loaded yet, so the
        // button stays hidden.
        checkWatchHistory()
    }

    override fun onDestroy() {
        // Cancelling here means no callback touches the views after the activity is gone;
        // onFailure then sees isCanceled and returns early.
        detailsCall?.cancel()
        super.onDestroy()
    }

    private fun initViews() {
        imgBackdrop = findViewById(R.id.imgBackdrop)
        imgPoster = findViewById(R.id.imgPoster)
        tvTitle = findViewById(R.id.tvTitle)
        tvMeta = findViewById(R.id.tvMeta)
        tvPlot = findViewById(R.id.tvPlot)
        btnContinueWatching = findViewById(R.id.btnContinueWatching)
        rvSeasons = findViewById(R.id.rvSeasons)
        rvEpisodes = findViewById(R.id.rvEpisodes)
        progressBar = findViewById(R.id.progressBar)

        // Seasons scroll sideways as a row of tabs; episodes scroll in a vertical list below.
        rvSeasons.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvEpisodes.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    }

    private fun setupInitialData(plot: String?) {
        tvTitle.text = seriesName
        if (seriesCover.isNotEmpty()) {
            Glide.with(this).load(seriesCover).into(imgPoster)
            Glide.with(this).load(seriesCover).into(imgBackdrop)
        }
        if (!plot.isNullOrEmpty()) {
            tvPlot.text = plot
        }
        // Hidden until checkWatchHistory finds both saved progress and loaded seasons.
        btnContinueWatching.visibility = View.GONE
    }

    private fun checkWatchHistory() {
        val savedProgress = progressManager.getSeriesProgress(seriesId)
        // Needs loaded seasons, because the click handler looks the saved season up in
        // sortedSeasonNumbers.
        if (savedProgress != null && sortedSeasonNumbers.isNotEmpty()) {
            btnContinueWatching.visibility = View.VISIBLE
            btnContinueWatching.text = "გაგრძელება: S${savedProgress.seasonNum} E${savedProgress.episodeNum}"

            btnContinueWatching.setOnClickListener {
                // If the saved season is no longer in the reply, indexOf gives -1 and the click
                // does nothing.
                val savedSeasonPos = sortedSeasonNumbers.indexOf(savedProgress.seasonNum)
                if (savedSeasonPos != -1) {
                    val oldIndex = currentSeasonIndex
                    currentSeasonIndex = savedSeasonPos
                    // Rebinds both tabs so the old one loses its highlight and the new one gains
                    // it.
                    rvSeasons.adapter?.notifyItemChanged(oldIndex)
                    rvSeasons.adapter?.notifyItemChanged(currentSeasonIndex)
                    rvSeasons.scrollToPosition(currentSeasonIndex)
                    // Replaces the episodes adapter, so the scroll and focus below act on the
                    // saved season's list.
                    selectSeason(currentSeasonIndex)
                    
                    val epList = allEpisodesMap[savedProgress.seasonNum] ?: emptyList()
                    val epIndex = epList.indexOfFirst { it.episodeNum == savedProgress.episodeNum }
                    if (epIndex != -1) {
                        rvEpisodes.scrollToPosition(epIndex)
                        // The row at epIndex may not be laid out straight after scrolling, so
                        // focus is requested 200 ms later. If the view holder is still missing,
                        // the safe calls skip the focus request.
                        rvEpisodes.postDelayed({
                            rvEpisodes.findViewHolderForAdapterPosition(epIndex)?.itemView?.requestFocus()
                        }, 200)
                    }
                }
            }
            // Moves focus to the button so a single press resumes playback.
            btnContinueWatching.requestFocus()
        } else {
            btnContinueWatching.visibility = View.GONE
        }
    }

    /**
     * Sends the series info request with the stored credentials; a missing username or password is
     * sent as an empty string.
     */
    private fun loadDetails() {
        progressBar.visibility = View.VISIBLE
        val username = sessionManager.getUsername() ?: ""
        val password = sessionManager.getPassword() ?: ""
        val deviceId = sessionManager.getDeviceId()

        val call = RetrofitClient.api.getSeriesInfo(username, password, deviceId, "get_series_info", seriesId)
        detailsCall = call

        // Retrofit delivers these callbacks on the main thread, so they update views directly.
        call.enqueue(object : Callback<XtreamSeriesInfoResponse> {
            override fun onResponse(call: Call<XtreamSeriesInfoResponse>, response: Response<XtreamSeriesInfoResponse>) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    val data = response.body()
                    val info = data?.info
                    val episodes = data?.episodes

                    if (info != null) {
                        if (!info.plot.isNullOrEmpty()) tvPlot.text = info.plot
                        // The meta line is set only when a genre exists; a missing rating is shown
                        // as N/A.
                        if (!info.genre.isNullOrEmpty()) tvMeta.text = "${info.genre} | Rating: ${info.rating ?: "N/A"}"
                        if (!info.cover.isNullOrEmpty()) Glide.with(this@SeriesDetailsActivity).load(info.cover).into(imgPoster)
                        
                        // Backdrop image
                        val backdrop = info.backdropPath
                        // Only the first backdrop path is used; with no backdrop the intent cover
                        // loaded earlier stays.
                        if (backdrop != null && backdrop.isNotEmpty()) {
                            Glide.with(this@SeriesDetailsActivity).load(backdrop[0]).into(imgBackdrop)
                        }
                    }

                    if (episodes != null && episodes.isNotEmpty()) {
                        allEpisodesMap = episodes
                        // Numeric keys sort as numbers, so "10","2","1" becomes "1","2","10". A
                        // key that is not a number counts as 999, which puts it after the usual
                        // season numbers; sortedBy is stable, so such keys keep their map order.
                        sortedSeasonNumbers = episodes.keys.toList().sortedBy { it.toIntOrNull() ?: 999 }

                        setupSeasonsAdapter()
                        if (sortedSeasonNumbers.isNotEmpty()) {
                            // The first season is opened by default, and currentSeasonIndex still
                            // holds 0 to match it.
                            selectSeason(0)
                        }
                        // Checked again now that seasons exist, because the check in onResume ran
                        // before the reply arrived.
                        checkWatchHistory()
                    } else {
                        // An empty or missing episode map replaces the plot with a not-found
                        // message, and both lists stay without adapters.
                        tvPlot.text = "სერიები არ მოიძებნა"
                    }
                } else {
                    Toast.makeText(applicationContext, "Error loading details", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<XtreamSeriesInfoResponse>, t: Throwable) {
                // Cancelled at destroy: the screen is gone, so there is nothing to report.
                if (call.isCanceled) return
                // Reached for network errors; a non-2xx reply goes to the else branch in
                // onResponse instead.
                progressBar.visibility = View.GONE
                Toast.makeText(applicationContext, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Builds a new adapter over sortedSeasonNumbers; each bind reads currentSeasonIndex to choose
     * the highlighted or plain style.
     */
    private fun setupSeasonsAdapter() {
        rvSeasons.adapter = object : RecyclerView.Adapter<SeasonViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_season, parent, false)
                return SeasonViewHolder(view)
            }

            override fun onBindViewHolder(holder: SeasonViewHolder, position: Int) {
                val seasonNum = sortedSeasonNumbers[position]
                holder.tvName.text = "სეზონი $seasonNum"

                val isSelected = position == currentSeasonIndex
                if (isSelected) {
                    holder.tvName.setBackgroundColor(Color.parseColor("#2196F3"))
                    holder.tvName.setTextColor(Color.WHITE)
                } else {
                    holder.tvName.setBackgroundResource(R.drawable.bg_border_selector)
                    holder.tvName.setTextColor(Color.parseColor("#AAAAAA"))
                }

                holder.itemView.setOnClickListener {
                    val oldIndex = currentSeasonIndex
                    // adapterPosition is read at click time, not the bound position, so the index
                    // is still right if items moved after binding.
                    currentSeasonIndex = holder.adapterPosition
                    notifyItemChanged(oldIndex)
                    notifyItemChanged(currentSeasonIndex)
                    selectSeason(currentSeasonIndex)
                }

                // isSelected was fixed at bind time, so the selected tab is not enlarged on focus;
                // a rebind after a selection change refreshes it.
                holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus && !isSelected) {
                        holder.tvName.animate().scaleX(1.1f).scaleY(1.1f).setDuration(150).start()
                    } else {
                        holder.tvName.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    }
                }
            }
            override fun getItemCount(): Int = sortedSeasonNumbers.size
        }
    }

    private fun selectSeason(index: Int) {
        // Guards against an empty season list or an out-of-range index; a season key missing from
        // the map shows an empty list.
        if (index in sortedSeasonNumbers.indices) {
            val seasonNum = sortedSeasonNumbers[index]
            val episodes = allEpisodesMap[seasonNum] ?: emptyList()
            setupEpisodesAdapter(episodes)
        }
    }

    /**
     * A new adapter is made for each season, holding that season's episode list directly.
     */
    private fun setupEpisodesAdapter(episodes: List<XtreamEpisode>) {
        rvEpisodes.adapter = object : RecyclerView.Adapter<EpisodeViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)
                return EpisodeViewHolder(view)
            }

            override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
                val episode = episodes[position]
                
                // ვიყენებთ episodeNum-ს ნომრისთვის და სათაურისთვის
                val epNumStr = episode.episodeNum ?: (position + 1).toString()
                // When episodeNum is null, the row's 1-based position is shown instead, so the
                // third row shows 3.
                holder.tvNum.text = epNumStr

                // Replace "Серия" / "Episode" in the title with the Georgian word
                var displayTitle = (episode.title ?: "")
                    .replace("Серия", "ეპიზოდი", ignoreCase = true)
                    .replace("Episode", "ეპიზოდი", ignoreCase = true)
                
                // Fall back to a numbered title when the title is blank
                if (displayTitle.trim().isEmpty()) {
                    displayTitle = "ეპიზოდი ${epNumStr}"
                }

                holder.tvTitle.text = displayTitle
                // Both null and empty durations show an empty duration field.
                holder.tvDuration.text = if (episode.info?.duration.isNullOrEmpty()) "" else episode.info?.duration

                holder.itemView.setOnClickListener { playEpisode(episode) }
                holder.itemView.setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        v.setBackgroundResource(R.drawable.bg_action_button_selector)
                        // Clears any tint so the focused background drawable shows in its own
                        // colours.
                        v.backgroundTintList = null
                        v.animate().scaleX(1.02f).scaleY(1.02f).setDuration(100).start()
                    } else {
                        v.setBackgroundResource(R.drawable.bg_menu_item_selector)
                        v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start()
                    }
                }
            }
            override fun getItemCount(): Int = episodes.size
        }
    }

    private fun playEpisode(episode: XtreamEpisode) {
        val username = sessionManager.getUsername()
        val password = sessionManager.getPassword()
        val serverUrl = AppConfig.SERVER_URL

        // A trailing slash is added only when missing, so "S" and "S/" both become "S/" before the
        // path is appended.
        val formattedServerUrl = if (serverUrl.isNotEmpty() && !serverUrl.endsWith("/")) {
            "$serverUrl/"
        } else serverUrl

        val containerExt = episode.containerExtension ?: "mp4"
        // The URL is server, "series", username, password, then episode id and extension; for
        // example id 42 with no extension gives "S/series/<user>/<pass>/42.mp4".
        val finalUrl = "${formattedServerUrl}series/${username}/${password}/${episode.id}.$containerExt"

        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra("VIDEO_URL", finalUrl)
        intent.putExtra("IS_SERIES", true)
        intent.putExtra("SERIES_ID", seriesId)
        // Uses the episode's own season first, then the selected season key, then "1".
        intent.putExtra("SEASON_NUM", episode.season?.toString() ?: sortedSeasonNumbers.getOrNull(currentSeasonIndex) ?: "1")
        // May be null; PlayerActivity receives the episode number exactly as given in the reply.
        intent.putExtra("EPISODE_NUM", episode.episodeNum)
        startActivity(intent)
    }


    /**
     * Caches the season label so binding does not call findViewById again for each row.
     */
    class SeasonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvSeasonName)
    }

    /**
     * Caches the number, title and duration views of an episode row for binding.
     */
    class EpisodeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNum: TextView = view.findViewById(R.id.tvEpisodeNum)
        val tvTitle: TextView = view.findViewById(R.id.tvEpisodeTitle)
        val tvDuration: TextView = view.findViewById(R.id.tvEpisodeDuration)
    }
}
