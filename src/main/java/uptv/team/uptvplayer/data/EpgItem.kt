/*
 * Holds one guide entry with display time, title, timestamps and archive flag.
 */
package uptv.team.uptvplayer.data

data class EpgItem(
    val time: String,
    val title: String,
    val startTimestamp: Long,
    val stopTimestamp: Long,
    val hasArchive: Boolean
)
