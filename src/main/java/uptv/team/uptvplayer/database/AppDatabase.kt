/*
 * Room schema with two tables, EPG programmes and favourite channels, their DAOs, and one database
 * shared by the whole process. A favourite row is a streamId plus a position, and getAllFavorites
 * returns the rows sorted by position. saveFavorites replaces rows by streamId, so writing a list
 * with new positions reorders existing favourites without adding duplicates. EPG rows are added in
 * batches and pruned by end time.
 */
package uptv.team.uptvplayer.database

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import uptv.team.uptvplayer.data.EpgProgram

/**
 * streamId is the primary key, so a channel can be a favourite only once. Adding it again just
 * replaces its position.
 */
@Entity(tableName = "favorite_channels")
data class FavoriteChannel(
    @PrimaryKey val streamId: Int,
    val position: Int
)

@Dao
interface EpgDao {
    /**
     * A slot already stored (same channel, start and end) is replaced, never doubled.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(programs: List<EpgProgram>)

    /**
     * Removes only programmes that ended strictly before the given time.
     */
    @Query("DELETE FROM epg_programs WHERE endTime < :before")
    suspend fun deleteOldPrograms(before: Long)

    /**
     * A programme is current if it started at or before now and ends after now. For example, a
     * 10:00–11:00 slot matches at 10:00 but not at 11:00. If slots overlap, LIMIT 1 returns one of
     * them with no defined order.
     */
    @Query("SELECT * FROM epg_programs WHERE channelId = :channelId AND startTime <= :now AND endTime > :now LIMIT 1")
    suspend fun getCurrentProgram(channelId: String, now: Long): EpgProgram?

    @Query("SELECT * FROM epg_programs WHERE channelId = :channelId ORDER BY startTime")
    suspend fun getProgramsForChannel(channelId: String): List<EpgProgram>
}

@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorite_channels ORDER BY position")
    suspend fun getAllFavorites(): List<FavoriteChannel>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addToFavorites(favorite: FavoriteChannel)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveFavorites(favorites: List<FavoriteChannel>)

    /**
     * Deleting does not renumber the remaining rows. Their order still holds because only the
     * relative order of positions is used.
     */
    @Query("DELETE FROM favorite_channels WHERE streamId = :streamId")
    suspend fun removeFromFavorites(streamId: Int)
}

@Database(entities = [EpgProgram::class, FavoriteChannel::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun epgDao(): EpgDao
    abstract fun favoriteDao(): FavoriteDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * The volatile read skips the lock once the database exists. The second check inside
         * synchronized stops two threads from each building one. Using applicationContext keeps
         * the singleton from holding on to an Activity.
         */
        fun getDatabase(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "uptv.db")
                .build().also { instance = it }
        }
    }
}
