package bo.cotel.sipwisemobile.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import bo.cotel.sipwisemobile.entity.ContactEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {

    // ESCAPE '\' permite buscar % y _ literales si el llamador los antepone con '\'.
    @Query(
        """
        SELECT * FROM contacts 
        WHERE nombre LIKE :query ESCAPE '\' OR numero LIKE :query ESCAPE '\'
        ORDER BY nombre ASC
        """
    )
    /**
     * The caller adds the % wildcards. One query string is tested against both nombre and
     * numero.
     */
    fun searchContacts(query: String): Flow<List<ContactEntity>>

    /**
     * LIMIT 1 returns a single row even when several contacts share a normalized number.
     */
    @Query("SELECT * FROM contacts WHERE numeroNormalizado = :numeroNormalizado LIMIT 1")
    suspend fun findByNormalizedNumber(numeroNormalizado: String): ContactEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(contact: ContactEntity): Long

    /**
     * Inserción masiva. Con REPLACE, si un registro nuevo colisiona con uno existente,
     * reemplazará al anterior.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(contacts: List<ContactEntity>): List<Long>

    /**
     * Returns the number of rows changed, which is 0 when no row has this primary key.
     */
    @Update
    suspend fun update(contact: ContactEntity): Int

    @Delete
    suspend fun delete(contact: ContactEntity): Int

    @Query("SELECT * FROM contacts ORDER BY nombre ASC")
    fun getAllContacts(): Flow<List<ContactEntity>>

    /**
     * SQLite gives 0 or 1 here, and Room reads that as a Boolean.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM contacts WHERE numeroNormalizado = :numeroNormalizado)")
    suspend fun existsByNormalizedNumber(numeroNormalizado: String): Boolean

    @Query("DELETE FROM contacts")
    suspend fun deleteAll()
}
