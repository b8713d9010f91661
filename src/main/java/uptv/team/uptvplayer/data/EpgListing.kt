/*
 * Gson fills these fields from the JSON keys named in SerializedName; text fields may be null,
 * while the two Long timestamps stay 0 when absent.
 */
package uptv.team.uptvplayer.data

import com.google.gson.annotations.SerializedName

data class EpgListing(
    @SerializedName("id") val id: String?,
    @SerializedName("epg_id") val epgId: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("start") val start: String?,
    @SerializedName("end") val end: String?,
    @SerializedName("start_timestamp") val startTimestamp: Long,
    @SerializedName("stop_timestamp") val stopTimestamp: Long
)
