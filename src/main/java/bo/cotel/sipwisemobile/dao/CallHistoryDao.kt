/*
 * Room access to the call_history table: reads come back as Flows with the newest fecha first, and
 * writes are suspend calls.
 */
package bo.cotel.sipwisemobile.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import bo.cotel.sipwisemobile.entity.CallHistoryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CallHistoryDao {

    @Query("SELECT * FROM call_history ORDER BY fecha DESC")
    fun getAll(): Flow<List<CallHistoryEntity>>

    /**
     * numero is used as the LIKE pattern itself, so callers add any % wildcards.
     */
    @Query("SELECT * FROM call_history WHERE numero LIKE :numero ORDER BY fecha DESC")
    fun getByNumber(numero: String): Flow<List<CallHistoryEntity>>

    @Insert
    suspend fun insert(call: CallHistoryEntity)

    @Delete
    suspend fun delete(call: CallHistoryEntity)

    @Query("DELETE FROM call_history")
    suspend fun deleteAll()
}
