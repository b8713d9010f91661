/*
 * Filters all streams by case-insensitive name, fetches current program titles for at most the
 * first 50 matches, then passes every match and those titles to the search adapter on the main
 * thread.
 */
package uptv.team.uptvplayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uptv.team.uptvplayer.data.ChannelRepository

internal class SearchEpgLoader(
    private val query: String,
    private val activity: MainActivity
) {
    suspend operator fun invoke() {
        val filteredList = ChannelRepository.allStreams
            .filter { it.name?.contains(query, ignoreCase = true) == true }

        val epgMap = mutableMapOf<Int, String>()
        val now = System.currentTimeMillis() / 1000

        for (stream in filteredList.take(50)) {
            // The EPG channel id falls back to the stream id text when it is null or empty.
            val channelId = if (!stream.epgChannelId.isNullOrEmpty()) stream.epgChannelId else stream.streamId.toString()
            val current = activity.db.epgDao().getCurrentProgram(channelId, now)
            if (current != null) {
                epgMap[stream.streamId] = current.title ?: ""
            }
        }

        withContext(Dispatchers.Main) {
            // This is skipped if the search box was cleared in the meantime, so old results do not
            // fill an empty search.
            if (activity.etSearch.text.toString().trim().isNotEmpty()) {
                activity.searchAdapter.updateList(filteredList, epgMap)
            }
        }
    }
}
