/*
 * Manages rows of the contacts table for ContactDao through a RoomDatabase. Three adapters built
 * in init bind a ContactEntity to an INSERT, a DELETE or an UPDATE. The insert, update and delete
 * methods run these inside performSuspending on a writable connection within a transaction, and
 * return the new ids or the count of changed rows. searchContacts and getAllContacts are Flows
 * that rerun when contacts changes. findByNormalizedNumber and existsByNormalizedNumber are
 * one-shot reads on a read-only connection without a transaction. Every read maps rows through
 * __readContactList, and each caller's finally closes its prepared statement.
 */
package bo.cotel.sipwisemobile.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import bo.cotel.sipwisemobile.entity.ContactEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ContactDao_Impl(
  __db: RoomDatabase,
) : ContactDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfContactEntity: EntityInsertAdapter<ContactEntity>

  private val __deleteAdapterOfContactEntity: EntityDeleteOrUpdateAdapter<ContactEntity>

  private val __updateAdapterOfContactEntity: EntityDeleteOrUpdateAdapter<ContactEntity>
  init {
    this.__db = __db
    // OR REPLACE means that a row clashing with an existing one, such as one with the same
    // non-zero id, deletes that row and takes its place instead of failing.
    this.__insertAdapterOfContactEntity = object : EntityInsertAdapter<ContactEntity>() {
      // nullif(?, 0) turns the default id 0 into NULL, so SQLite assigns the next id.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `contacts` (`id`,`nombre`,`numero`,`numeroNormalizado`,`origen`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.nombre)
        statement.bindText(3, entity.numero)
        statement.bindText(4, entity.numeroNormalizado)
        statement.bindText(5, entity.origen)
      }
    }
    this.__deleteAdapterOfContactEntity = object : EntityDeleteOrUpdateAdapter<ContactEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `contacts` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    // id is bound both as the new value and in WHERE, so the row keeps its id and only the other
    // four columns change.
    this.__updateAdapterOfContactEntity = object : EntityDeleteOrUpdateAdapter<ContactEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `contacts` SET `id` = ?,`nombre` = ?,`numero` = ?,`numeroNormalizado` = ?,`origen` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.nombre)
        statement.bindText(3, entity.numero)
        statement.bindText(4, entity.numeroNormalizado)
        statement.bindText(5, entity.origen)
        statement.bindLong(6, entity.id)
      }
    }
  }

  public override suspend fun insert(contact: ContactEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfContactEntity.insertAndReturnId(_connection, contact)
    // insertAndReturnId gives the rowid of the inserted row; when id was 0 that is the id SQLite
    // chose.
    _result
  }

  /**
   * The ids come back in the same order as contacts, all inserted in one transaction.
   */
  public override suspend fun insertAll(contacts: List<ContactEntity>): List<Long> =
      performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfContactEntity.insertAndReturnIdsList(_connection,
        contacts)
    _result
  }

  public override suspend fun update(contact: ContactEntity): Int = performSuspending(__db, false,
      true) { _connection ->
    var _result: Int = 0
    // handle returns how many rows the UPDATE changed, so 0 means no contact had that id.
    _result += __updateAdapterOfContactEntity.handle(_connection, contact)
    _result
  }

  public override suspend fun delete(contact: ContactEntity): Int = performSuspending(__db, false,
      true) { _connection ->
    var _result: Int = 0
    // Likewise 1 when the row was removed and 0 when the id was not found.
    _result += __deleteAdapterOfContactEntity.handle(_connection, contact)
    _result
  }

  /**
   * query is bound as given, so the caller adds % for partial matches and escapes a literal % or _
   * with a backslash, as ESCAPE '\' declares; results are sorted by nombre.
   */
  public override fun searchContacts(query: String): Flow<List<ContactEntity>> {
    // Each ? stands for one occurrence of :query, so the same value is bound twice.
    val _sql: String = """
        SELECT * FROM contacts 
        WHERE nombre LIKE ? ESCAPE '\' OR numero LIKE ? ESCAPE '\'
        ORDER BY nombre ASC
        """
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, query)
        _stmt.bindText(2, query)
        __readContactList(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findByNormalizedNumber(numeroNormalizado: String): ContactEntity? {
    val _sql: String = "SELECT * FROM contacts WHERE numeroNormalizado = ? LIMIT 1"
    // The flags true and false open a read-only connection without a transaction for this single
    // SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, numeroNormalizado)
        // With no match the list is empty and firstOrNull gives null; with several matches LIMIT 1
        // keeps one, and which one is not fixed since the query has no ORDER BY.
        __readContactList(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllContacts(): Flow<List<ContactEntity>> {
    val _sql: String = "SELECT * FROM contacts ORDER BY nombre ASC"
    // The flow reruns the query each time the invalidation tracker reports contacts changed.
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readContactList(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun existsByNormalizedNumber(numeroNormalizado: String): Boolean {
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM contacts WHERE numeroNormalizado = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, numeroNormalizado)
        val _result: Boolean
        // EXISTS always yields one row holding 0 or 1, so the else branch returning false is
        // reached only if step finds no row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM contacts"
    // Removes every contact in one statement; call_history is untouched.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All five columns are read as non-null text or Long and copied field by field into
   * ContactEntity in constructor order; an empty result gives an empty list.
   */
  private fun __readContactList(_stmt: SQLiteStatement): List<ContactEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfNombre: Int = getColumnIndexOrThrow(_stmt, "nombre")
    val _columnIndexOfNumero: Int = getColumnIndexOrThrow(_stmt, "numero")
    val _columnIndexOfNumeroNormalizado: Int = getColumnIndexOrThrow(_stmt, "numeroNormalizado")
    val _columnIndexOfOrigen: Int = getColumnIndexOrThrow(_stmt, "origen")
    val _result: MutableList<ContactEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: ContactEntity
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpNombre: String
      _tmpNombre = _stmt.getText(_columnIndexOfNombre)
      val _tmpNumero: String
      _tmpNumero = _stmt.getText(_columnIndexOfNumero)
      val _tmpNumeroNormalizado: String
      _tmpNumeroNormalizado = _stmt.getText(_columnIndexOfNumeroNormalizado)
      val _tmpOrigen: String
      _tmpOrigen = _stmt.getText(_columnIndexOfOrigen)
      _item = ContactEntity(_tmpId, _tmpNombre, _tmpNumero, _tmpNumeroNormalizado, _tmpOrigen)
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * Empty because no column needs a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
