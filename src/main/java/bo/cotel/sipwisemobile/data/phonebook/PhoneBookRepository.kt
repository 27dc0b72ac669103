/*
 * Serves phone book contacts from a local PhoneBookDatabase and refreshes the data from a server.
 * Each read method opens a fresh PhoneBookDatabase, runs one query, closes it in a finally block
 * and wraps the rows in a PhoneBookResult. The server methods use RetrofitClient.api. needsUpdate
 * compares a server version with the one stored in PhoneBookPreferences. The download writes
 * guia.tmp in filesDir and then renames it to guia.db.
 */
package bo.cotel.sipwisemobile.data.phonebook

import android.app.Application
import android.content.Context
import android.util.Log

import bo.cotel.sipwisemobile.data.api.RetrofitClient
import bo.cotel.sipwisemobile.data.model.PhoneBookMetadata
import bo.cotel.sipwisemobile.database.PhoneBookDatabase
import bo.cotel.sipwisemobile.storage.PhoneBookPreferences

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PhoneBookRepository(
    private val application: Application
) {

    /**
     * Returns the first 50 stored contacts as page 1; hasMore is always false, so this call never
     * signals further pages.
     */
    fun getInitialContacts(): PhoneBookResult {

        // Each call opens its own database and closes it before returning, also when the query throws.
        val db = PhoneBookDatabase(application)
        val results = try { db.getFirstContacts(50) } finally { db.close() }

        return PhoneBookResult(
            contacts = results,
            totalResults = results.size,
            currentPage = 1,
            pageSize = 50,
            hasMore = false
        )
    }

    /**
     * No limit is passed here, so totalResults is just the returned list's size, and pageSize 50
     * is reported whatever that size is.
     */
    fun searchContacts(query: String): PhoneBookResult {

        val db = PhoneBookDatabase(application)

        val results = try { db.searchContacts(query) } finally { db.close() }

        return PhoneBookResult(
            contacts = results,
            totalResults = results.size,
            currentPage = 1,
            pageSize = 50,
            hasMore = false
        )
    }

    fun searchContactsPage(
        query: String,
        page: Int,
        pageSize: Int = 50
    ): PhoneBookResult {

        // Pages are zero-based: page 2 with pageSize 50 gives offset 100, so rows 100 to 149.
        val offset = page * pageSize

        val db = PhoneBookDatabase(application)

        val paged = try {
            db.searchContactsPage(
                query,
                offset,
                pageSize
            )
        } finally { db.close() }

        // hasMore is inferred from a full page: if exactly 50 rows remain, it is true and the next
        // page comes back empty.
        return PhoneBookResult(
            contacts = paged,
            totalResults = paged.size,
            currentPage = page,
            pageSize = pageSize,
            hasMore = paged.size == pageSize
        )
    }

    fun getContactsPage(
        page: Int,
        pageSize: Int = 50
    ): PhoneBookResult {

        // Same zero-based offset as searchContactsPage, without a query filter.
        val offset = page * pageSize

        val db = PhoneBookDatabase(application)

        val results = try {
            db.getContactsPage(
                offset,
                pageSize
            )
        } finally { db.close() }

        return PhoneBookResult(
            contacts = results,
            totalResults = results.size,
            currentPage = page,
            pageSize = pageSize,
            hasMore = results.size == pageSize
        )
    }
    /**
     * Any exception or non-2xx response yields null, so callers cannot tell a network failure from
     * a server error.
     */
    suspend fun getServerMetadata(): PhoneBookMetadata? {
        return try {

            val response = RetrofitClient.api.getPhoneBookMetadata()

            if (response.isSuccessful) response.body() else null

        } catch (e: Exception) {

            null
        }
    }


    /**
     * The metadata is discarded and every failure is swallowed, so this call only issues the
     * request.
     */
    suspend fun testConnection() {

        getServerMetadata()
    }
    fun needsUpdate(context: Context, serverVersion: Int): Boolean {

        val prefs = PhoneBookPreferences(context)

        val localVersion = prefs.getVersion()

        // Only a strictly newer server version counts: server 3 over local 2 gives true, and equal
        // versions give false.
        return serverVersion > localVersion
    }
    suspend fun downloadPhoneBookDatabase(): Boolean =
        withContext(Dispatchers.IO) {

            try {

                val response =
                    RetrofitClient.api.downloadPhoneBook()

                if (!response.isSuccessful) {
                    return@withContext false
                }

                val body =
                    response.body() ?: return@withContext false

                val finalFile =
                    File(application.filesDir, "guia.db")

                val tempFile =
                    File(application.filesDir, "guia.tmp")

                // Clears a leftover temp file, such as one left when an earlier download threw
                // mid-copy.
                if (tempFile.exists()) {
                    tempFile.delete()
                }

                // Download into a temporary file first, then replace the database
                body.byteStream().use { input ->

                    FileOutputStream(tempFile).use { output ->

                        input.copyTo(output)
                    }
                }

                // An empty download is dropped here, before the existing guia.db is touched.
                if (tempFile.length() <= 0) {

                    tempFile.delete()

                    return@withContext false
                }

                // Deleting the target first avoids relying on renameTo replacing an existing file,
                // which is platform-dependent.
                if (finalFile.exists()) {
                    finalFile.delete()
                }

                val renamed =
                    tempFile.renameTo(finalFile)

                if (!renamed) {

                    tempFile.delete()

                    return@withContext false
                }

                Log.i(
                    "PHONEBOOK",
                    "Guía descargada correctamente: ${finalFile.length()} bytes"
                )

                true

            } catch (e: Exception) {

                // Any network or I/O exception ends as false after logging.
                Log.e("PHONEBOOK", "ERROR descargando guia.db", e)

                false
            }
        }
}
