/*
 * Gson model that reads the JSON field "epg_listings" into a list of listings.
 */
package uptv.team.uptvplayer.data

import com.google.gson.annotations.SerializedName

data class EpgResponse(@SerializedName("epg_listings") val listings: List<EpgListing>)
