/*
 * Keeps the last watched season and episode for each series as JSON in private preferences, so a
 * later lookup by series id can restore it.
 */
package uptv.team.uptvplayer.util

import android.content.Context

import com.google.gson.Gson

class WatchProgressManager(context: Context) {

    private val prefs = context.getSharedPreferences("watch_history", Context.MODE_PRIVATE)
    private val gson = Gson()

    data class SeriesProgress(val seasonNum: String, val episodeNum: String)

    fun saveSeriesProgress(seriesId: Int, seasonNum: String, episodeNum: String) {
        val key = "series_$seriesId"
        val progress = SeriesProgress(seasonNum, episodeNum)
        val json = gson.toJson(progress)
        // Overwrites any earlier entry for this series; apply() writes to disk in the background.
        prefs.edit().putString(key, json).apply()
    }

    fun getSeriesProgress(seriesId: Int): SeriesProgress? {
        val key = "series_$seriesId"
        val json = prefs.getString(key, null) ?: return null
        return try {
            gson.fromJson(json, SeriesProgress::class.java)
        } catch (e: Exception) {
            // Stored JSON that can't be parsed reads as no progress.
            null
        }
    }
}
