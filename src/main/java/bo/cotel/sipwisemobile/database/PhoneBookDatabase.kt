/*
 * Reads contacts from a read-only SQLite file in the app's files directory and returns them as
 * Contact lists, either in pages or filtered by a text search. Each query method first checks that
 * the file exists and returns an empty list if it does not, so callers get no rows instead of an
 * open failure. All query methods share one cached connection through open(), which creates a new
 * connection after close() or when the cached one is no longer open. Rows are sorted by nombre and
 * mapped by column position in the order id, nombre, direccion, telefono.
 */
package bo.cotel.sipwisemobile.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import bo.cotel.sipwisemobile.data.phonebook.Contact
import java.io.File

class PhoneBookDatabase(
    private val context: Context
) {
    companion object {
        /**
         * This must match the name PhoneBookInstaller copies into filesDir, because this class
         * only reads the file and never creates it.
         */
        private const val DATABASE_NAME = "guia.db"
    }

    /**
     * The cached connection is null until the first open() and becomes null again after close().
     */
    private var database: SQLiteDatabase? = null

    /**
     * The path is rebuilt on each access, so exists() always checks the file system directly.
     */
    private val databaseFile: File
        get() = File(
            context.filesDir,
            DATABASE_NAME
        )

    fun exists(): Boolean {
        return databaseFile.exists()
    }

    /**
     * This opens the database read-only when no connection is cached or the cached one is closed.
     * Opening fails if the file is missing, which is why every query checks exists() first.
     */
    fun open(): SQLiteDatabase {
        val current = database

        if (current != null) {
            if (!current.isOpen) {
                database = SQLiteDatabase.openDatabase(
                    databaseFile.absolutePath,
                    null,
                    SQLiteDatabase.OPEN_READONLY
                )
            }
        } else {
            database = SQLiteDatabase.openDatabase(
                databaseFile.absolutePath,
                null,
                SQLiteDatabase.OPEN_READONLY
            )
        }

        // The assertion holds because both branches above leave a connection assigned, or else
        // openDatabase has already thrown.
        return database!!
    }

    fun close() {
        database?.close()
        // Clearing the field makes the next open() create a fresh connection instead of reusing a
        // closed one.
        database = null
    }

    fun getFirstContacts(
        limit: Int
    ): List<Contact> {
        if (!exists()) {
            return emptyList()
        }

        val db = open()

        val contacts = mutableListOf<Contact>()

        // LIMIT is bound as a parameter because rawQuery only takes String arguments.
        val sql = """
            SELECT
                id,
                nombre,
                direccion,
                telefono
            FROM contactos
            ORDER BY nombre
            LIMIT ?
        """.trimIndent()

        db.rawQuery(
            sql,
            arrayOf(limit.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // The column indices follow the SELECT order, so any change to the select list
                // must be mirrored in these indices and in the other three methods.
                contacts += Contact(
                    id = cursor.getLong(0),
                    nombre = cursor.getString(1),
                    direccion = cursor.getString(2),
                    telefono = cursor.getString(3)
                )
            }
        }

        return contacts
    }

    /**
     * With offset 100 and limit 50, this returns the 101st through 150th rows in nombre order.
     */
    fun getContactsPage(
        offset: Int,
        limit: Int = 50
    ): List<Contact> {
        if (!exists()) {
            return emptyList()
        }

        val db = open()

        val contacts = mutableListOf<Contact>()

        val sql = """
            SELECT
                id,
                nombre,
                direccion,
                telefono
            FROM contactos
            ORDER BY nombre
            LIMIT ?
            OFFSET ?
        """.trimIndent()

        db.rawQuery(
            sql,
            arrayOf(
                limit.toString(),
                offset.toString()
            )
        ).use { cursor ->
            while (cursor.moveToNext()) {
                contacts += Contact(
                    id = cursor.getLong(0),
                    nombre = cursor.getString(1),
                    direccion = cursor.getString(2),
                    telefono = cursor.getString(3)
                )
            }
        }

        return contacts
    }

    fun searchContacts(
        query: String,
        limit: Int = 50
    ): List<Contact> {
        if (!exists()) {
            return emptyList()
        }

        val db = open()

        val contacts = mutableListOf<Contact>()

        // The trimmed query is wrapped in wildcards so it can match anywhere in a column, so " ana
        // " becomes "%ana%".
        val likeQuery = "%${query.trim()}%"

        val sql = """
        SELECT
            id,
            nombre,
            direccion,
            telefono
        FROM contactos
        WHERE
            nombre LIKE ?
            OR direccion LIKE ?
            OR telefono LIKE ?
        ORDER BY nombre
        LIMIT ?
    """.trimIndent()

        // The same pattern is bound once for each of the three LIKE placeholders, so a row matches
        // if any one of the columns contains it.
        db.rawQuery(
            sql,
            arrayOf(
                likeQuery,
                likeQuery,
                likeQuery,
                limit.toString()
            )
        ).use { cursor ->
            while (cursor.moveToNext()) {
                contacts += Contact(
                    id = cursor.getLong(0),
                    nombre = cursor.getString(1),
                    direccion = cursor.getString(2),
                    telefono = cursor.getString(3)
                )
            }
        }

        return contacts
    }

    fun searchContactsPage(
        query: String,
        offset: Int,
        limit: Int = 50
    ): List<Contact> {

        if (!exists()) {
            return emptyList()
        }

        val db = open()

        val contacts = mutableListOf<Contact>()

        // Unlike searchContacts, this does not trim the query, so any surrounding spaces must also
        // appear in the column.
        val search = "%$query%"

        val sql = """
            SELECT
                id,
                nombre,
                direccion,
                telefono
            FROM contactos
            WHERE
                nombre LIKE ?
                OR direccion LIKE ?
                OR telefono LIKE ?
            ORDER BY nombre
            LIMIT ?
            OFFSET ?
        """.trimIndent()

        // The arguments follow the placeholder order: three patterns, then LIMIT, then OFFSET.
        db.rawQuery(
            sql,
            arrayOf(
                search,
                search,
                search,
                limit.toString(),
                offset.toString()
            )
        ).use { cursor ->

            while (cursor.moveToNext()) {

                contacts += Contact(
                    id = cursor.getLong(0),
                    nombre = cursor.getString(1),
                    direccion = cursor.getString(2),
                    telefono = cursor.getString(3)
                )
            }
        }

        return contacts
    }
}
