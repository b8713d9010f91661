/*
 * Runnable that ends an EPG update pass, pushes a preloaded map to the list adapter, and rebuilds
 * the grid adapter from all channels. It tries to keep focus on the same grid position by reading
 * it before the refresh and restoring it after the next layout.
 */
package uptv.team.uptvplayer

import uptv.team.uptvplayer.data.XtreamStream

internal class LoadCurrentProgramsUpdate(
    private val activity: MainActivity,
    private val initialMap: Map<Int, String>,
    private val allChannels: List<XtreamStream>,
) : Runnable {

    override fun run() {
        // Cleared first so the flag drops even when neither adapter exists.
        activity.isEpgUpdating = false
        // Use the initialMap (preloaded EPG)
        if (activity.channelAdapter != null) {
            activity.channelAdapter!!.updateEpg(initialMap)
        }
        // Update Grid adapter after preload
        if (activity.gridChannelAdapter != null) {
            // Save focus before update to restore after list refresh
            var focusedPos = -1
            // A focused grid item becomes the position to restore; -1 means nothing to restore.
            if (activity.rvGrid.hasFocus()) {
                val child = activity.rvGrid.focusedChild
                if (child != null) {
                    focusedPos = activity.rvGrid.getChildAdapterPosition(child)
                }
            }
            
            activity.gridChannelAdapter!!.updateList(allChannels, initialMap)
            
            if (focusedPos != -1) {
                 // Posted so the lookup runs after the refreshed grid lays out; if that position
                 // has no bound holder, focus is not restored.
                 activity.rvGrid.post {
                    val holder = activity.rvGrid.findViewHolderForAdapterPosition(
                        focusedPos
                    )
                    if (holder != null) {
                        holder.itemView.requestFocus()
                    }
                }
            }
        }
    }
}
