/*
 * After a favorite toggle, refreshes the icon and shows a toast based on isCurrentChannelFavorite.
 * It reloads the list only when the favorites category is open, then updates the count.
 */
package uptv.team.uptvplayer

import android.widget.Toast

class ToggleFavoriteAction(
    private val activity: MainActivity
) {
    fun execute() {
        activity.updateFavoriteIcon()
        val message = if (activity.isCurrentChannelFavorite) "Added to Favorites" else "Removed from Favorites"
        Toast.makeText(activity.applicationContext, message, Toast.LENGTH_SHORT).show()
        
        if (activity.activeCategoryId == activity.FAVORITES_CATEGORY_ID) {
            activity.filterChannelsByGroup(activity.FAVORITES_CATEGORY_ID)
        }
        
        activity.updateFavoritesCountDisplay()
    }
}
