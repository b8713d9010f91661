/*
 * Runnable that makes a sorted stream list the activity's displayed channels, refreshes the
 * channel adapter with numbers shown, then runs the given loading task.
 */
package uptv.team.uptvplayer

import uptv.team.uptvplayer.data.XtreamStream

internal class FilterChannelsByGroupUpdate(
    private val activity: MainActivity,
    private val sortedStreams: ArrayList<XtreamStream>,
    private val loadChannelsTask: Runnable,
) : Runnable {

    override fun run() {
        activity.displayedChannels = sortedStreams
        if (activity.channelAdapter != null) {
            activity.channelAdapter!!.updateList(activity.displayedChannels)
            activity.channelAdapter!!.showNumbers = true
        }
        // Runs even when no channel adapter exists yet.
        loadChannelsTask.run()
    }
}
