/*
 * Room entity holding one guide entry per row: a channel's programme title, optional description
 * and start and end times.
 */
package uptv.team.uptvplayer.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index means no two rows can share the same channel, start time and end time.
 */
@Entity(
    tableName = "epg_programs",
    indices = [
        Index(value = ["channelId"]),
        Index(value = ["startTime"]),
        Index(value = ["endTime"]),
        Index(value = ["channelId", "startTime", "endTime"], unique = true)
    ]
)
data class EpgProgram(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val channelId: String,
    val title: String,
    val description: String?,
    val startTime: Long,
    val endTime: Long
)
