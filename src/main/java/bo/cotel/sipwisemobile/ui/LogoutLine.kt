/*
 * Reads the stored telefono and asks LoginViewModel to log that line out; onLogout runs only when
 * logout reports success, and otherwise a long Toast asks the user to retry.
 */
package bo.cotel.sipwisemobile.ui

import android.content.Context
import android.widget.Toast

import bo.cotel.sipwisemobile.storage.AppPreferences
import bo.cotel.sipwisemobile.viewmodel.LoginViewModel

suspend fun logoutLine(
    context: Context,
    loginViewModel: LoginViewModel,
    onLogout: () -> Unit
) {
    val telefono = AppPreferences.getTelefono(context)
    val success = loginViewModel.logout(context, telefono)
    if (success) {
        onLogout()
    } else {
        Toast.makeText(
            context,
            "No se pudo desvincular la l\u00ednea. Intenta nuevamente.",
            Toast.LENGTH_LONG
        ).show()
    }
}
