/*
 * Fills the grid dashboard's EPG fields from the current program. When there is none, it shows the
 * no-program string and clears the time and description.
 */
package uptv.team.uptvplayer

import java.util.Date

import uptv.team.uptvplayer.data.EpgProgram

class UpdateGridDashboardInfoAction(
    private val currentProg: EpgProgram?,
    private val activity: MainActivity
) {
    fun execute() {
        if (currentProg != null) {
            activity.tvGridEpgCurrentProgram.text = currentProg.title
            // Times are epoch seconds and are scaled to milliseconds for Date, so 60 becomes 60000
            // ms.
            val startTime = activity.timeFormat.format(Date(currentProg.startTime * 1000L))
            val endTime = activity.timeFormat.format(Date(currentProg.endTime * 1000L))
            activity.tvGridEpgTime.text = "$startTime - $endTime"
            activity.tvGridEpgDesc.text = currentProg.description ?: ""
        } else {
            activity.tvGridEpgCurrentProgram.text = activity.getString(R.string.no_program)
            activity.tvGridEpgTime.text = ""
            activity.tvGridEpgDesc.text = ""
        }
    }
}
