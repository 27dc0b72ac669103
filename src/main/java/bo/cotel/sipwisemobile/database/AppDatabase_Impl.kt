/*
 * Concrete AppDatabase that Room instantiates and drives. createOpenDelegate gives the SQL that
 * creates both tables and their indexes on first open. It also gives the expected schema, which is
 * compared with the real tables after opening or migrating. The invalidation tracker watches both
 * tables so observers are told of writes. Each DAO implementation is built lazily, once per
 * database instance.
 */
package bo.cotel.sipwisemobile.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import bo.cotel.sipwisemobile.dao.CallHistoryDao
import bo.cotel.sipwisemobile.dao.CallHistoryDao_Impl
import bo.cotel.sipwisemobile.dao.ContactDao
import bo.cotel.sipwisemobile.dao.ContactDao_Impl
import kotlin.reflect.KClass

@Suppress(names = ["CANNOT_OVERRIDE_INVISIBLE_MEMBER", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE",
    "RemoveRedundantQualifierName"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's lazy is synchronized by default, so concurrent first calls still share one
   * CallHistoryDao_Impl bound to this database.
   */
  private val _callHistoryDao: Lazy<CallHistoryDao> = lazy {
    CallHistoryDao_Impl(this)
  }

  private val _contactDao: Lazy<ContactDao> = lazy {
    ContactDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version must equal the one declared on AppDatabase. The first hash string is the same
    // value that createAllTables stores in room_master_table, and Room compares the two to notice
    // a schema change made without a version bump.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "4a73a29306bbc760759ac12b3a3bb1d5", "fa00b4896b12aae8854c326c506a65c8") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // nombre is the only nullable column here. The NOT NULL flags must agree with the notNull
        // flags in onValidateSchema, or validation fails.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `call_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `numero` TEXT NOT NULL, `nombre` TEXT, `tipo` INTEGER NOT NULL, `fecha` INTEGER NOT NULL, `duracion` INTEGER NOT NULL, `contestada` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_history_numero` ON `call_history` (`numero`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_history_fecha` ON `call_history` (`fecha`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `nombre` TEXT NOT NULL, `numero` TEXT NOT NULL, `numeroNormalizado` TEXT NOT NULL, `origen` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_contacts_nombre` ON `contacts` (`nombre`)")
        // Because this index is unique, an insert whose numeroNormalizado already exists fails
        // with a constraint error unless the statement names a conflict strategy.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_contacts_numeroNormalizado` ON `contacts` (`numeroNormalizado`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id of 42 together with INSERT OR REPLACE keeps exactly one identity row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4a73a29306bbc760759ac12b3a3bb1d5')")
      }

      // Drops only the two entity tables and leaves room_master_table in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `call_history`")
        connection.execSQL("DROP TABLE IF EXISTS `contacts`")
      }

      // Left empty, so a new database starts with no rows.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Sets up the invalidation tracker on the open connection so change notifications for both
        // tables work from then on.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration steps.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Column arguments are name, type, notNull, primary key position and default value. id is
        // the only column with a primary key position, 1; every other column has 0.
        val _columnsCallHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCallHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistory.put("numero", TableInfo.Column("numero", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull is false to match the nullable nombre column in call_history.
        _columnsCallHistory.put("nombre", TableInfo.Column("nombre", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistory.put("tipo", TableInfo.Column("tipo", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistory.put("fecha", TableInfo.Column("fecha", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistory.put("duracion", TableInfo.Column("duracion", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallHistory.put("contestada", TableInfo.Column("contestada", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCallHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCallHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCallHistory.add(TableInfo.Index("index_call_history_numero", false,
            listOf("numero"), listOf("ASC")))
        _indicesCallHistory.add(TableInfo.Index("index_call_history_fecha", false,
            listOf("fecha"), listOf("ASC")))
        val _infoCallHistory: TableInfo = TableInfo("call_history", _columnsCallHistory,
            _foreignKeysCallHistory, _indicesCallHistory)
        // read inspects the table as it exists in the file. equals compares its columns, foreign
        // keys and indices with the expected TableInfo, and a mismatch returns false with both
        // descriptions, which Room raises as an error when opening.
        val _existingCallHistory: TableInfo = read(connection, "call_history")
        if (!_infoCallHistory.equals(_existingCallHistory)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |call_history(bo.cotel.sipwisemobile.entity.CallHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoCallHistory + """
              |
              | Found:
              |""".trimMargin() + _existingCallHistory)
        }
        // contacts is checked only after call_history passes, so the report names the first table
        // that differs.
        val _columnsContacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsContacts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("nombre", TableInfo.Column("nombre", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("numero", TableInfo.Column("numero", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("numeroNormalizado", TableInfo.Column("numeroNormalizado", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("origen", TableInfo.Column("origen", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesContacts.add(TableInfo.Index("index_contacts_nombre", false, listOf("nombre"),
            listOf("ASC")))
        // unique is true here, so if the table was migrated with a non-unique index, validation of
        // contacts fails.
        _indicesContacts.add(TableInfo.Index("index_contacts_numeroNormalizado", true,
            listOf("numeroNormalizado"), listOf("ASC")))
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts,
            _indicesContacts)
        val _existingContacts: TableInfo = read(connection, "contacts")
        if (!_infoContacts.equals(_existingContacts)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |contacts(bo.cotel.sipwisemobile.entity.ContactEntity).
              | Expected:
              |""".trimMargin() + _infoContacts + """
              |
              | Found:
              |""".trimMargin() + _existingContacts)
        }
        // Reached only when both tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Both tables are tracked directly, and the maps for shadow tables and views are empty.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "call_history", "contacts")
  }

  public override fun clearAllTables() {
    // false is the hasForeignKeys flag, which fits the empty foreign-key sets of both tables. The
    // call deletes rows from both tables.
    super.performClear(false, "call_history", "contacts")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each DAO reports the type converter classes it needs, and Room checks that they were
    // supplied when it builds the database.
    _typeConvertersMap.put(CallHistoryDao::class, CallHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContactDao::class, ContactDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // There are no auto-migration specs or auto-migrations, so upgrades depend only on the
    // Migration objects passed to the builder in DatabaseProvider.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Both accessors hand out the lazily built instance, so repeated calls return the same DAO.
   */
  public override fun callHistoryDao(): CallHistoryDao = _callHistoryDao.value

  public override fun contactDao(): ContactDao = _contactDao.value
}
