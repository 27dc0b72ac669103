/*
 * Stores a phone book version number and a last-update label in the private "phonebook"
 * preferences; before any write the version reads 0 and the label reads "Nunca".
 */
package bo.cotel.sipwisemobile.storage

import android.content.Context

class PhoneBookPreferences(context: Context) {

    private val prefs =
        context.getSharedPreferences("phonebook", Context.MODE_PRIVATE)

    fun getVersion(): Int =
        prefs.getInt("version", 0)

    fun setVersion(version: Int) {
        prefs.edit().putInt("version", version).apply()
    }

    fun getLastUpdate(): String =
        prefs.getString("last_update", "Nunca") ?: "Nunca"

    fun setLastUpdate(value: String) {
        prefs.edit().putString("last_update", value).apply()
    }
}
