/*
 * Keeps loaded categories and streams in process-wide mutable state; lookups scan allStreams and
 * give an empty list or null on no match.
 */
package uptv.team.uptvplayer.data

object ChannelRepository {
    var categories: List<XtreamCategory> = emptyList()
    var allStreams: List<XtreamStream> = emptyList()

    fun getStreamsByCategory(categoryId: String): List<XtreamStream> {
        return allStreams.filter { it.categoryId == categoryId }
    }

    fun getStreamById(streamId: Int): XtreamStream? {
        return allStreams.find { it.streamId == streamId }
    }
}
