/*
 * Migration from schema version 1 to 2 that adds a count column to log_entry.
 */
package au.com.minofen.fishesofthemaldives.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // SQLite needs a default when adding a NOT NULL column, so existing rows get 1, matching
        // LogEntry's default count.
        database.execSQL(
            "ALTER TABLE `log_entry` ADD COLUMN `count` INTEGER NOT NULL DEFAULT 1",
        )
    }
}
