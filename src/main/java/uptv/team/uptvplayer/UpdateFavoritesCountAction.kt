/*
 * Recounts streams per category from all streams and replaces the favorites entry with favCount.
 * It then pushes the map into whichever group adapters are initialized.
 */
package uptv.team.uptvplayer

import kotlin.collections.eachCount

import uptv.team.uptvplayer.data.ChannelRepository

// Returns null instead of throwing when a lateinit property has not been initialized yet
private inline fun <T> initializedOrNull(read: () -> T): T? =
    try {
        read()
    } catch (e: UninitializedPropertyAccessException) {
        null
    }

class UpdateFavoritesCountAction(
    private val activity: MainActivity,
    private val favCount: Int
) {
    fun execute() {
        val allCounts = FavoriteCountGrouping(ChannelRepository.allStreams)
            .eachCount()
            .toMutableMap()
        // Favorites is not a stream category, so its count comes from the constructor. Copying
        // into a mutable map is what allows this overwrite.
        allCounts[activity.FAVORITES_CATEGORY_ID] = favCount
        
        initializedOrNull { activity.groupAdapter }?.let {
            it.channelCounts = allCounts
            it.notifyItemChanged(0)
        }
        
        initializedOrNull { activity.gridGroupAdapter }?.let {
            it.counts = allCounts
            it.notifyItemChanged(0)
        }
    }
}
