/*
 * Thin wrapper over CallHistoryDao: the history flow and number lookup pass straight through, and
 * the suspend insert, delete and deleteAll calls forward to the DAO unchanged.
 */
package bo.cotel.sipwisemobile.repository

import bo.cotel.sipwisemobile.dao.CallHistoryDao
import bo.cotel.sipwisemobile.entity.CallHistoryEntity
import kotlinx.coroutines.flow.Flow

class CallHistoryRepository(
    private val dao: CallHistoryDao
) {
    /**
     * Built once when the repository is constructed, so every reader shares this same flow object.
     */
    val history: Flow<List<CallHistoryEntity>> = dao.getAll()

    suspend fun insert(call: CallHistoryEntity) {
        dao.insert(call)
    }

    suspend fun delete(call: CallHistoryEntity) {
        dao.delete(call)
    }

    suspend fun deleteAll() {
        dao.deleteAll()
    }

    fun getByNumber(numero: String): Flow<List<CallHistoryEntity>> {
        return dao.getByNumber(
            numero = numero
        )
    }
}
