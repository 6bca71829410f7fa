/*
 * Room DAO for log_entry that reads all entries or looks them up by UUID or species id, and
 * inserts, deletes or updates entries.
 */
package au.com.minofen.fishesofthemaldives.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import java.util.UUID

@Dao
interface LogEntryDao {
    @Query("SELECT * FROM log_entry")
    fun getAll(): List<LogEntry>

    @Query("SELECT * FROM log_entry WHERE uuid = :uuid")
    fun findById(uuid: UUID): LogEntry

    @Query("SELECT * FROM log_entry WHERE species_id = :speciesId")
    fun findBySpeciesId(speciesId: Long): List<LogEntry>

    /**
     * No conflict strategy is set, so Room's default abort applies and inserting an existing UUID
     * fails.
     */
    @Insert
    fun insertAll(vararg items: LogEntry)

    /**
     * Delete and update match rows by the uuid primary key.
     */
    @Delete
    fun delete(item: LogEntry)

    @Update
    fun update(item: LogEntry)
}
