/*
 * Defines the Room database that stores LogEntry rows at schema version 2, and hands out one
 * shared instance. The instance is built on first request under double-checked locking, with the
 * migration from version 1 registered.
 */
package au.com.minofen.fishesofthemaldives.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [LogEntry::class], version = 2)
@TypeConverters(Converters::class)
abstract class UserDatabase : RoomDatabase() {
    abstract fun logEntryDao(): LogEntryDao

    companion object {

        /**
         * Volatile makes a write from one thread visible to the unlocked null check in other
         * threads.
         */
        @Volatile
        var instance: UserDatabase? = null

        fun getDatabase(context: Context): UserDatabase {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        // Using the application context keeps the static instance from holding an
                        // Activity.
                        instance = Room.databaseBuilder(context.applicationContext, UserDatabase::class.java, "database-name")
                                .addMigrations(MIGRATION_1_2)
                                .build()
                    }

                }
            }
            return instance!!
        }
    }
}
