/*
 * Reads and writes rows of the call_history table for CallHistoryDao through a RoomDatabase.
 * insert, delete and deleteAll suspend and run inside performSuspending on a writable connection
 * within a transaction. insert and delete bind an entity's fields with adapters built once in
 * init. getAll and getByNumber return Flows that prepare their SELECT on each run, pass the
 * statement to __readCallHistoryList to turn rows into CallHistoryEntity objects, and close it in
 * finally. contestada is stored as 0 or 1, and nombre is the only column written or read as
 * nullable.
 */
package bo.cotel.sipwisemobile.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import bo.cotel.sipwisemobile.entity.CallHistoryEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CallHistoryDao_Impl(
  __db: RoomDatabase,
) : CallHistoryDao {
  private val __db: RoomDatabase

  /**
   * Built once and reused by insert; OR ABORT makes an insert whose non-zero id already exists
   * fail with a constraint error instead of replacing the row.
   */
  private val __insertAdapterOfCallHistoryEntity: EntityInsertAdapter<CallHistoryEntity>

  /**
   * Used by delete; its statement matches on id alone, so the other fields of the entity passed in
   * do not matter.
   */
  private val __deleteAdapterOfCallHistoryEntity: EntityDeleteOrUpdateAdapter<CallHistoryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCallHistoryEntity = object : EntityInsertAdapter<CallHistoryEntity>() {
      // nullif(?, 0) turns the default id 0 into NULL, so SQLite assigns the next id.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `call_history` (`id`,`numero`,`nombre`,`tipo`,`fecha`,`duracion`,`contestada`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CallHistoryEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.numero)
        val _tmpNombre: String? = entity.nombre
        if (_tmpNombre == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpNombre)
        }
        statement.bindLong(4, entity.tipo.toLong())
        statement.bindLong(5, entity.fecha)
        statement.bindLong(6, entity.duracion.toLong())
        // true is stored as 1 and false as 0; reading treats any non-zero value as true.
        val _tmp: Int = if (entity.contestada) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }
    this.__deleteAdapterOfCallHistoryEntity = object :
        EntityDeleteOrUpdateAdapter<CallHistoryEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `call_history` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CallHistoryEntity) {
        statement.bindLong(1, entity.id)
      }
    }
  }

  /**
   * Returns Unit, so the id SQLite assigns to a new row is not handed back.
   */
  public override suspend fun insert(call: CallHistoryEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfCallHistoryEntity.insert(_connection, call)
  }

  /**
   * If no row has call.id, the DELETE changes nothing and no error is raised.
   */
  public override suspend fun delete(call: CallHistoryEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfCallHistoryEntity.handle(_connection, call)
  }

  public override fun getAll(): Flow<List<CallHistoryEntity>> {
    val _sql: String = "SELECT * FROM call_history ORDER BY fecha DESC"
    // The flow reruns the query each time the invalidation tracker reports call_history changed.
    return createFlow(__db, false, arrayOf("call_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readCallHistoryList(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getByNumber(numero: String): Flow<List<CallHistoryEntity>> {
    // numero is bound unchanged, so LIKE matches the whole value unless the caller puts % or _ in
    // it; with no ESCAPE clause those characters always act as wildcards.
    val _sql: String = "SELECT * FROM call_history WHERE numero LIKE ? ORDER BY fecha DESC"
    return createFlow(__db, false, arrayOf("call_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, numero)
        __readCallHistoryList(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM call_history"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step runs the DELETE over every row, after which the Flows from getAll and
        // getByNumber query again.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Column positions are looked up by name once, before the loop, and getColumnIndexOrThrow throws
   * if a column is missing. With no rows the result is an empty list. The statement stays open
   * here because callers close it.
   */
  private fun __readCallHistoryList(_stmt: SQLiteStatement): List<CallHistoryEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfNumero: Int = getColumnIndexOrThrow(_stmt, "numero")
    val _columnIndexOfNombre: Int = getColumnIndexOrThrow(_stmt, "nombre")
    val _columnIndexOfTipo: Int = getColumnIndexOrThrow(_stmt, "tipo")
    val _columnIndexOfFecha: Int = getColumnIndexOrThrow(_stmt, "fecha")
    val _columnIndexOfDuracion: Int = getColumnIndexOrThrow(_stmt, "duracion")
    val _columnIndexOfContestada: Int = getColumnIndexOrThrow(_stmt, "contestada")
    val _result: MutableList<CallHistoryEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: CallHistoryEntity
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpNumero: String
      _tmpNumero = _stmt.getText(_columnIndexOfNumero)
      val _tmpNombre: String?
      if (_stmt.isNull(_columnIndexOfNombre)) {
        _tmpNombre = null
      } else {
        _tmpNombre = _stmt.getText(_columnIndexOfNombre)
      }
      val _tmpTipo: Int
      _tmpTipo = _stmt.getLong(_columnIndexOfTipo).toInt()
      val _tmpFecha: Long
      _tmpFecha = _stmt.getLong(_columnIndexOfFecha)
      val _tmpDuracion: Int
      _tmpDuracion = _stmt.getLong(_columnIndexOfDuracion).toInt()
      val _tmpContestada: Boolean
      val _tmp: Int
      _tmp = _stmt.getLong(_columnIndexOfContestada).toInt()
      _tmpContestada = _tmp != 0
      _item = CallHistoryEntity(_tmpId, _tmpNumero, _tmpNombre, _tmpTipo, _tmpFecha, _tmpDuracion,
          _tmpContestada)
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * Empty because every column maps to a Long, Int, Boolean or String without a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
