/*
 * Declares the Room database at schema version 2 over the call_history and contacts entities, with
 * one DAO accessor for each. exportSchema makes Room write the schema to a file.
 */
package bo.cotel.sipwisemobile.database

import androidx.room.Database
import androidx.room.RoomDatabase
import bo.cotel.sipwisemobile.dao.CallHistoryDao
import bo.cotel.sipwisemobile.dao.ContactDao
import bo.cotel.sipwisemobile.entity.CallHistoryEntity
import bo.cotel.sipwisemobile.entity.ContactEntity

@Database(
    entities = [
        CallHistoryEntity::class,
        ContactEntity::class
    ],
    version = 2,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun callHistoryDao(): CallHistoryDao
    abstract fun contactDao(): ContactDao
}
