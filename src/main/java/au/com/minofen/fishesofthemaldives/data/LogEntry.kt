/*
 * Room entity for the log_entry table. It is keyed by a UUID and links a species id with a date
 * string, notes, location and a count.
 */
package au.com.minofen.fishesofthemaldives.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import au.com.minofen.fishesofthemaldives.util.isoDateFormat

import java.util.Date
import java.util.UUID

@Entity(tableName = "log_entry")
data class LogEntry(

    @PrimaryKey
    var uuid: UUID,

    @ColumnInfo(name = "species_id")
    var speciesId: Long,

    @ColumnInfo(name = "date")
    var date: String,

    @ColumnInfo(name = "notes")
    var notes: String = "",

    @ColumnInfo(name = "location")
    var location: String = "",

    @ColumnInfo(name = "count")
    var count: Int = 1
) {
    /**
     * Builds a new entry with a random UUID, the current time formatted by isoDateFormat, empty
     * notes and location, and a count of 1.
     */
    constructor(speciesId: Long) : this(
        uuid = UUID.randomUUID(),
        speciesId = speciesId,
        date = isoDateFormat.format(Date())
    )
}
