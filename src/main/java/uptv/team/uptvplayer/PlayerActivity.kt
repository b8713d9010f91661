/*
 * Plays one video URL from the launching intent in a full-screen ExoPlayer and closes when
 * playback ends, fails for good or the user confirms leaving. onCreate reads the extras and then
 * calls initializePlayer, which builds the player with an HTTP-backed data source, starts playback
 * and attaches one listener. That listener drives the loading views, retries once as HLS and
 * records series progress. The built-in controller is off, so a custom overlay with a percentage
 * seek bar is driven from onKeyDown. One main-thread Handler holds all timed work (overlay
 * auto-hide, once-a-second progress refresh, debounced seeking), and onDestroy clears it before
 * releasing the player.
 */
package uptv.team.uptvplayer

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

import uptv.team.uptvplayer.util.WatchProgressManager

class PlayerActivity : BaseActivity() {


    private lateinit var playerView: PlayerView
    private var exoPlayer: ExoPlayer? = null
    /**
     * Stays empty when the VIDEO_URL extra is missing, and is still parsed into a Uri and handed
     * to the player.
     */
    private var videoUrl: String = ""
    private lateinit var loadingLayout: View
    /**
     * Set on the first unsupported-container error and never cleared, so a second such error
     * closes the screen instead of retrying again.
     */
    private var isRetryingAsHls: Boolean = false
    /**
     * True from the first drag of the bar until 500 ms after the debounced seek runs, and
     * updatePlayerProgress skips its refresh while it holds. Without it, the one-second refresh
     * would move the bar back under the user's D-pad presses.
     */
    private var isUserSeeking = false

    private lateinit var customPlayerOverlay: View
    private lateinit var ivCenterPlayPause: ImageView
    private lateinit var playerSeekBar: SeekBar
    private lateinit var tvTimeCurrent: TextView
    private lateinit var tvTimeTotal: TextView
    /**
     * Shared by the hide, progress, seek and flag-reset callbacks, so
     * removeCallbacksAndMessages(null) in onDestroy stops all of them at once.
     */
    private val overlayHandler = Handler(Looper.getMainLooper())
    private val hideOverlayRunnable = Runnable { hidePlayerOverlay() }

    private lateinit var progressManager: WatchProgressManager
    private var isSeries: Boolean  = false
    /**
     * Only filled in when IS_SERIES is true; otherwise these defaults are never read, because
     * saving is gated on isSeries.
     */
    private var seriesId: Int = 0
    private var seasonNum: String = ""
    private var episodeNum: String = ""

    private lateinit var tvLoadingMessage: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        progressManager = WatchProgressManager(this)

        initViews()

        videoUrl = intent.getStringExtra("VIDEO_URL") ?: ""

        isSeries = intent.getBooleanExtra("IS_SERIES", false)

        if (isSeries) {
            seriesId = intent.getIntExtra("SERIES_ID", 0)
            seasonNum = intent.getStringExtra("SEASON_NUM") ?: ""
            episodeNum = intent.getStringExtra("EPISODE_NUM") ?: ""
        }

        initializePlayer()
    }

    private fun initViews() {
        playerView = findViewById(R.id.playerView)
        loadingLayout = findViewById(R.id.loadingLayout)
        tvLoadingMessage = findViewById(R.id.tvLoadingMessage)

        // Without the stock controller, keys reach onKeyDown, which shows and drives
        // customPlayerOverlay instead.
        playerView.useController = false

        customPlayerOverlay = findViewById(R.id.customPlayerOverlay)
        ivCenterPlayPause = findViewById(R.id.ivCenterPlayPause)
        playerSeekBar = findViewById(R.id.playerSeekBar)
        tvTimeCurrent = findViewById(R.id.tvTimeCurrent)
        tvTimeTotal = findViewById(R.id.tvTimeTotal)

        playerSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // updatePlayerProgress also sets progress, which fires this callback too, so only
                // user changes count as seeking.
                if (fromUser) {
                    isUserSeeking = true


                    exoPlayer?.let { player ->
                        val duration = player.duration
                        if (duration > 0) {
                            // Progress is treated as a percent of the duration: with a duration of
                            // 3,600,000 ms and progress 25, this gives 900,000 ms and shows
                            // "15:00". Only the label moves here; the player is not seeked yet.
                            val newPosition = (duration * progress) / 100
                            tvTimeCurrent.text = formatTime(newPosition)
                        }
                    }
                    // Debounce: each change cancels the pending seek and posts it again, so only
                    // the position held for 800 ms after the last change is sought.
                    overlayHandler.removeCallbacks(seekRunnable)
                    overlayHandler.postDelayed(seekRunnable, 800) // 800ms bekleme

                    resetOverlayTimer()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * Reads the bar's progress when it fires, not when it was posted, so the seek lands on the
     * last value the user left.
     */
    private val seekRunnable = Runnable {
        // Zamanlayıcı dolunca gerçek hedefe atla
        exoPlayer?.let { player ->
            val duration = player.duration
            if (duration > 0) {
                val newPosition = (duration * playerSeekBar.progress) / 100
                player.seekTo(newPosition)
            }
        }


        // Keeping the flag set a little longer gives the seek time to move currentPosition, so the
        // next refresh does not redraw the old position.
        overlayHandler.postDelayed({ isUserSeeking = false }, 500)
    }

    private fun initializePlayer() {
        if (exoPlayer == null) {


            // 30-second connect and read timeouts, redirects allowed between http and https, and a
            // fixed browser user agent on every request.
            val httpFactory = DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(30_000)
                .setReadTimeoutMs(30_000)
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")

            // Wrapping the HTTP factory in DefaultDataSource lets non-HTTP URIs such as local
            // files use the same player.
            val dataSourceFactory = DefaultDataSource.Factory(this, httpFactory)
            val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

            exoPlayer = ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaSourceFactory)
                .build()

            playerView.player = exoPlayer
        }

        // No MIME type is given, so the media source type is inferred from the URI; if no
        // extractor recognizes the container, onPlayerError gets the retry case.
        val mediaItem = MediaItem.fromUri(android.net.Uri.parse(videoUrl))
        exoPlayer?.setMediaItem(mediaItem)

        exoPlayer?.prepare()
        exoPlayer?.play()

        // While both of these are visible, onKeyDown swallows every key; the first buffering state
        // hides the message and lifts that block.
        loadingLayout.visibility = View.VISIBLE
        tvLoadingMessage.visibility = View.VISIBLE

        hidePlayerOverlay()
        // Posted so the focus request runs after the view has been laid out.
        playerView.post { playerView.requestFocus() }

        exoPlayer?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        loadingLayout.visibility = View.VISIBLE
                        tvLoadingMessage.visibility = View.GONE
                    }
                    Player.STATE_READY -> loadingLayout.visibility = View.GONE
                    // Reaching the end closes the screen directly, with no exit dialog.
                    Player.STATE_ENDED -> {
                        loadingLayout.visibility = View.GONE
                        finish()
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Retries only once: the flag stays set, so a second unsupported-container error or
                // any other error goes to the else branch and closes the player.
                if (!isRetryingAsHls && error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED) {
                    isRetryingAsHls = true
                    loadingLayout.visibility = View.VISIBLE
                    tvLoadingMessage.visibility = View.GONE
                    // The explicit M3U8 MIME type makes DefaultMediaSourceFactory build an HLS
                    // source whatever the URL looks like.
                    val hlsMediaItem = MediaItem.Builder()
                        .setUri(android.net.Uri.parse(videoUrl))
                        .setMimeType(androidx.media3.common.MimeTypes.APPLICATION_M3U8)
                        .build()
                    exoPlayer?.setMediaItem(hlsMediaItem)
                    exoPlayer?.prepare()
                    exoPlayer?.play()
                } else {
                    loadingLayout.visibility = View.GONE
                    Toast.makeText(
                        this@PlayerActivity,
                        "Error: ${error.cause?.message ?: error.message}",
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
            }
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // Runs on each start or resume of playback, not on pause, and stores only the
                    // series, season and episode, not a position.
                    if (isPlaying && isSeries) {
                        progressManager.saveSeriesProgress(seriesId, seasonNum, episodeNum)
                    }
                }
        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (loadingLayout.visibility == View.VISIBLE && tvLoadingMessage.visibility == View.VISIBLE) {
            return true
        }

        // Back hides a visible overlay first; only a second Back with the overlay gone asks
        // whether to stop.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (customPlayerOverlay.visibility == View.VISIBLE) {
                hidePlayerOverlay()
            } else {
                showStopPlaybackDialog()
            }
            return true
        }

        // While hidden, only center or Enter is consumed, and it opens the overlay; other keys
        // fall through to super.
        if (customPlayerOverlay.visibility == View.GONE) {
            // GİZLİ
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                showPlayerOverlay()
                return true
            }
        } else {
            // GÖRÜNÜR
            resetOverlayTimer()
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                togglePlayPause()
                return true
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return super.onKeyDown(keyCode, event)
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    // --- OVERLAY KONTOLLERI ---
    private fun showPlayerOverlay() {
        customPlayerOverlay.visibility = View.VISIBLE
        // Focus moves to the bar so D-pad left/right changes its progress and triggers the
        // debounced seek.
        playerSeekBar.requestFocus()
        updatePlayerProgress()
        // Starts the self-reposting refresh loop; hidePlayerOverlay removes it, and this method
        // only runs while the overlay is hidden, so one loop runs at a time.
        overlayHandler.post(updateProgressRunnable)
        resetOverlayTimer()
        updatePlayPauseIcon()
    }

    private fun hidePlayerOverlay() {
        customPlayerOverlay.visibility = View.GONE
        overlayHandler.removeCallbacks(hideOverlayRunnable)
        overlayHandler.removeCallbacks(updateProgressRunnable)
        playerView.requestFocus()
    }

    private fun resetOverlayTimer() {
        overlayHandler.removeCallbacks(hideOverlayRunnable)
        overlayHandler.postDelayed(hideOverlayRunnable, 4000)
    }

    private fun togglePlayPause() {
        exoPlayer?.let { player ->
            if (player.isPlaying) player.pause() else player.play()
            updatePlayPauseIcon()
            resetOverlayTimer()
        }
    }

    private fun updatePlayPauseIcon() {
        exoPlayer?.let {
            val icon = if (it.isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
            ivCenterPlayPause.setImageResource(icon)
        }
    }

    private val updateProgressRunnable = object : Runnable {
        override fun run() {
            updatePlayerProgress()
            // Posts itself again every second until hidePlayerOverlay or onDestroy removes it.
            overlayHandler.postDelayed(this, 1000)
        }
    }

    private fun updatePlayerProgress() {
        if (isUserSeeking) return

        exoPlayer?.let { player ->
            val current = player.currentPosition
            val duration = player.duration
            if (duration > 0) {
                // Multiplying before dividing keeps integer precision: 90,000 ms of 360,000 ms
                // gives 25.
                val progress = (current * 100 / duration).toInt()
                playerSeekBar.progress = progress
                tvTimeCurrent.text = formatTime(current)
                tvTimeTotal.text = formatTime(duration)
            }
        }
    }

    private fun formatTime(millis: Long): String {
        // 3,725,000 ms is 3725 s, shown as "01:02:05"; 125,000 ms has no hours and is shown as
        // "02:05". Hours are not wrapped.
        val seconds = (millis / 1000) % 60
        val minutes = (millis / 1000) / 60 % 60
        val hours = (millis / 1000) / 3600
        return if (hours > 0) String.format("%02d:%02d:%02d", hours, minutes, seconds)
        else String.format("%02d:%02d", minutes, seconds)
    }

    private fun showStopPlaybackDialog() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.dialog_exit_title))
        builder.setMessage(getString(R.string.dialog_exit_msg))
        builder.setPositiveButton(getString(R.string.dialog_yes)) { dialog, _ ->
            dialog.dismiss()
            finish()
        }
        builder.setNegativeButton(getString(R.string.dialog_no)) { dialog, _ ->
            dialog.dismiss()
            playerView.post { playerView.requestFocus() }
        }
        val dialog = builder.create()
        dialog.show()
        // getButton only returns the button after show(), and focusing "No" first means a stray
        // confirm press keeps playback going.
        val btnNo = dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE)
        btnNo?.requestFocus()
    }

    override fun onPause() {
        super.onPause()
        // Only pauses; nothing resumes playback when the screen returns, so the user restarts it
        // from the overlay.
        exoPlayer?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared before release so no pending seek, refresh or hide callback touches the player
        // or views afterwards.
        overlayHandler.removeCallbacksAndMessages(null)
        try {
            // Releasing the player first, then dropping the reference and detaching it from the
            // view, stops any later exoPlayer?. call from reaching a released instance.
            exoPlayer?.clearVideoSurface()
            exoPlayer?.stop()
            exoPlayer?.release()
            exoPlayer = null
            playerView.player = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
