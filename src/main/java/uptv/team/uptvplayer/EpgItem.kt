/*
 * Holds one program guide entry, as shown by the EPG list rows.
 */
package uptv.team.uptvplayer

data class EpgItem(
    val time: String,
    val date: String, // Dia formatado
    val title: String,
    val description: String,
    val startTimestamp: Long,
    val stopTimestamp: Long,
    val isPast: Boolean
)
