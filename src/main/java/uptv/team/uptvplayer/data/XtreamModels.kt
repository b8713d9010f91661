/*
 * Each class mirrors one JSON answer requested through XtreamApi: category lists, live streams,
 * films, series, a series' details with its episodes, and the user_info block of the login and
 * panel answers. Category links are string ids: the categoryId of a stream, film or series matches
 * XtreamCategory.categoryId, which RecentAdapter uses to look up a category name.
 */
package uptv.team.uptvplayer.data

import com.google.gson.annotations.SerializedName

/**
 * The panel's JSON answers. Gson maps the snake_case keys; missing keys stay null.
 */
data class XtreamCategory(
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("category_name") val categoryName: String?,
    @SerializedName("parent_id") val parentId: Int?
)

/**
 * streamId is a non-null Int. If the key is absent, Gson leaves it at 0 rather than failing.
 */
data class XtreamStream(
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("epg_channel_id") val epgChannelId: String?
)

data class XtreamVodStream(
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("rating") val rating: String?,
    @SerializedName("plot") val plot: String?,
    @SerializedName("container_extension") val containerExtension: String?
)

data class XtreamSeries(
    @SerializedName("series_id") val seriesId: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("cover") val cover: String?,
    @SerializedName("plot") val plot: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("rating") val rating: String?,
    @SerializedName("last_modified") val lastModified: String?
)

/**
 * Gson reads the episodes JSON object into a map, so each property name becomes a key and its
 * array becomes that key's list.
 */
data class XtreamSeriesInfoResponse(
    @SerializedName("info") val info: Info?,
    @SerializedName("episodes") val episodes: Map<String, List<XtreamEpisode>>?
) {
    /**
     * backdrop_path is read as a list of strings, so a JSON array is expected here, not a single
     * string.
     */
    data class Info(
        @SerializedName("plot") val plot: String?,
        @SerializedName("genre") val genre: String?,
        @SerializedName("rating") val rating: String?,
        @SerializedName("cover") val cover: String?,
        @SerializedName("backdrop_path") val backdropPath: List<String>?
    )
}

data class XtreamEpisode(
    @SerializedName("id") val id: String?,
    @SerializedName("episode_num") val episodeNum: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("container_extension") val containerExtension: String?,
    @SerializedName("season") val season: Int?,
    @SerializedName("info") val info: Info?
) {
    /**
     * duration is kept as the text the panel sends.
     */
    data class Info(@SerializedName("duration") val duration: String?)
}

/**
 * Only status is read from user_info. Gson ignores every other key in that block.
 */
data class XtreamLoginResponse(@SerializedName("user_info") val userInfo: UserInfo?) {
    data class UserInfo(@SerializedName("status") val status: String?)
}

data class XtreamPanelResponse(@SerializedName("user_info") val userInfo: UserInfo?) {
    /**
     * The expiry and limit fields are declared as strings. Gson's String adapter accepts either a
     * JSON string or a JSON number for them.
     */
    data class UserInfo(
        @SerializedName("username") val username: String?,
        @SerializedName("exp_date") val expDate: String?,
        @SerializedName("max_connections") val maxConnections: String?,
        @SerializedName("device_limit") val deviceLimit: String?
    )
}
