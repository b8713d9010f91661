/*
 * Runnable that passes an Int-keyed map of strings to updateEpg on the list and grid channel
 * adapters, skipping any adapter still null.
 */
package uptv.team.uptvplayer

internal class LoadCurrentProgramsEpgUpdate(
    private val activity: MainActivity,
    private val fullMap: Map<Int, String>,
) : Runnable {

    override fun run() {
        if (activity.channelAdapter != null) {
            activity.channelAdapter!!.updateEpg(fullMap)
        }
        if (activity.gridChannelAdapter != null) {
            activity.gridChannelAdapter!!.updateEpg(fullMap)
        }
    }
}
