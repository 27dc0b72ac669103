/*
 * Keeps one AppDatabase for the whole process in a volatile field and builds it on the first
 * getDatabase call, using double-checked locking. The builder registers MIGRATION_1_2, which adds
 * the contacts table and its two indexes to databases created at version 1. call_history is left
 * as it was.
 */
package bo.cotel.sipwisemobile.database

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object DatabaseProvider {
    @Volatile
    private var INSTANCE: AppDatabase? = null

    /**
     * This SQL must give exactly the schema AppDatabase_Impl validates, including the UNIQUE index
     * on numeroNormalizado. If any column or index differs, the schema check fails right after the
     * upgrade.
     */
    private val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `contacts` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `nombre` TEXT NOT NULL,
                    `numero` TEXT NOT NULL,
                    `numeroNormalizado` TEXT NOT NULL,
                    `origen` TEXT NOT NULL
                )
            """.trimIndent())
            db.execSQL("""
                CREATE INDEX IF NOT EXISTS `index_contacts_nombre`
                ON `contacts` (`nombre`)
            """.trimIndent())
            db.execSQL("""
                CREATE UNIQUE INDEX IF NOT EXISTS `index_contacts_numeroNormalizado`
                ON `contacts` (`numeroNormalizado`)
            """.trimIndent())
        }
    }

    fun getDatabase(context: Context): AppDatabase {
        // Fast path: once INSTANCE is set, callers get it without taking the lock.
        return INSTANCE ?: synchronized(this) {
            // Another thread may have built it while this one waited for the lock.
            INSTANCE?.let { return it }
            val instance = Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "sipwise.db"
            )
            .addMigrations(MIGRATION_1_2)
            .fallbackToDestructiveMigration(false)
            .build()
            // Set inside the lock, so later callers on either path see the finished instance.
            INSTANCE = instance
            instance
        }
    }
}
