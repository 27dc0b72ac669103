/*
 * Keeps the SIP account settings in the private "sipwise_config" preferences file. guardar writes
 * them all at once and the getters read them back one by one with defaults. existeConfiguracion
 * checks only the "usuario" key, so a saved configuration counts as present even if its values are
 * blank. borrar removes every key, so existeConfiguracion then returns false.
 */
package bo.cotel.sipwisemobile.storage

import android.content.Context

class ConfigStorage(context: Context) {

    private val prefs =
        context.getSharedPreferences("sipwise_config", Context.MODE_PRIVATE)

    fun guardar(
        usuario: String,
        password: String,
        nickname: String,
        dominio: String,
        proxy: String,
        puerto: Int,
        transporte: String
    ) {
        // apply() writes to disk in the background, but reads through this same prefs object see
        // the new values at once.
        prefs.edit()
            .putString("usuario", usuario)
            .putString("password", password)
            .putString("nickname", nickname)
            .putString("dominio", dominio)
            .putString("proxy", proxy)
            .putInt("puerto", puerto)
            .putString("transporte", transporte)
            .apply()
    }

    fun existeConfiguracion(): Boolean =
        prefs.contains("usuario")

    fun usuario(): String = prefs.getString("usuario", "") ?: ""
    fun password(): String = prefs.getString("password", "") ?: ""
    fun nickname(): String = prefs.getString("nickname", "") ?: ""
    fun dominio(): String = prefs.getString("dominio", "") ?: ""
    fun proxy(): String = prefs.getString("proxy", "") ?: ""
    /**
     * Falls back to 5060 when no port was ever saved.
     */
    fun puerto(): Int = prefs.getInt("puerto", 5060)
    /**
     * Falls back to UDP, whether the key is absent or holds null.
     */
    fun transporte(): String = prefs.getString("transporte", "UDP") ?: "UDP"

    fun borrar() {
        prefs.edit().clear().apply()
    }
}
