/*
 * Points the channel menu at one category and refreshes its highlight, title and channel lists to
 * match. The category id is stored on the activity first, because the group adapters and the later
 * branches read it back from there. After the title, the displayed list is rebuilt, handed to both
 * channel adapters, and current programs are loaded before onReady runs. Grid views and
 * channelAdapter may not be set up yet, so those reads go through initializedOrNull and are
 * skipped when uninitialized.
 */
package uptv.team.uptvplayer

import uptv.team.uptvplayer.data.ChannelRepository
import uptv.team.uptvplayer.data.XtreamStream
import uptv.team.uptvplayer.database.FavoriteChannel

// Returns null instead of throwing when a lateinit property has not been initialized yet
private inline fun <T> initializedOrNull(read: () -> T): T? =
    try {
        read()
    } catch (e: UninitializedPropertyAccessException) {
        null
    }

class SyncMenuWithCurrentChannelAction(
    private val isStayingInFavorites: Boolean,
    private val activity: MainActivity,
    private val isStayingInRecent: Boolean,
    private val playingChannel: XtreamStream,
    private val favList: List<FavoriteChannel>,
    private val recentChannels: List<XtreamStream>,
    private val onReady: () -> Unit
) {
    fun execute() {
        // Favorites wins when both stay flags are set. A playing channel with no category yields
        // the empty string.
        val targetCat = if (isStayingInFavorites) activity.FAVORITES_CATEGORY_ID 
                        else if (isStayingInRecent) activity.RECENT_CATEGORY_ID 
                        else playingChannel.categoryId ?: ""
        
        activity.activeCategoryId = targetCat
        activity.groupAdapter.setActiveGroup(activity.activeCategoryId)
        initializedOrNull { activity.gridGroupAdapter }?.setActiveGroup(activity.activeCategoryId)

        val title = when (targetCat) {
            activity.FAVORITES_CATEGORY_ID -> activity.getString(R.string.cat_favorites)
            activity.RECENT_CATEGORY_ID -> activity.getString(R.string.cat_recent)
            else -> ChannelRepository.categories.find { it.categoryId == targetCat }?.categoryName ?: activity.getString(R.string.cat_channels)
        }
        activity.tvChannelsTitle.text = title
        initializedOrNull { activity.tvGridTitle }?.text = title

        activity.isGroupSwitching = false
        
        // Favorites keep favList order. Each stream id is looked up in allStreams, and ids no
        // longer present are dropped by mapNotNull.
        activity.displayedChannels = if (targetCat == activity.FAVORITES_CATEGORY_ID) {
            favList.mapNotNull { fav ->
                ChannelRepository.allStreams.firstOrNull { it.streamId == fav.streamId }
            }
        } else if (targetCat == activity.RECENT_CATEGORY_ID) {
            recentChannels
        } else {
            ChannelRepository.getStreamsByCategory(targetCat)
        }
        
        val isFavCategory = targetCat == activity.FAVORITES_CATEGORY_ID
        // Numbers are shown only while the favorites category is open.
        initializedOrNull { activity.channelAdapter }?.showNumbers = isFavCategory
        initializedOrNull { activity.channelAdapter }?.updateList(activity.displayedChannels)
        
        initializedOrNull { activity.gridChannelAdapter }?.showNumbers = isFavCategory
        initializedOrNull { activity.gridChannelAdapter }?.updateList(activity.displayedChannels, emptyMap())
        activity.loadCurrentProgramsForList()
        
        onReady()
    }
}
