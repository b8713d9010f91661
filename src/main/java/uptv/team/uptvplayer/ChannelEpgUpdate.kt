/*
 * Applies a looked-up current program to the player screen, but only while the given channel is
 * still the one at the activity's current index; otherwise it does nothing.
 */
package uptv.team.uptvplayer

import java.util.Date
import uptv.team.uptvplayer.data.EpgProgram
import uptv.team.uptvplayer.data.XtreamStream

internal class ChannelEpgUpdate(
    private val activity: MainActivity,
    private val channel: XtreamStream,
    private val currentProgram: EpgProgram?
) {
    operator fun invoke() {
        // The size check guards the list access, and a result for a channel that is no longer
        // current is dropped.
        if (activity.currentChannelIndex < activity.displayedChannels.size &&
            activity.displayedChannels[activity.currentChannelIndex].streamId == channel.streamId) {

            if (currentProgram != null) {
                activity.activeEpgProgram = currentProgram
                activity.tvCurrentProgram.text = currentProgram.title
                // Program times are epoch seconds, so they are multiplied by 1000 for Date; for
                // example, 90 s becomes 90000 ms.
                activity.tvTimeStart.text = activity.timeFormat.format(Date(currentProgram.startTime * 1000))
                activity.tvTimeEnd.text = activity.timeFormat.format(Date(currentProgram.endTime * 1000))
                if (!activity.isArchiveMode) {
                    activity.updateSeekBar()
                }
            } else {
                activity.tvCurrentProgram.text = activity.getString(R.string.no_program)
            }
        }
    }
}
