/*
 * Reads the stored telefono and hands it to sincronizarConfiguracion; being suspend, it must be
 * called from a coroutine.
 */
package bo.cotel.sipwisemobile.ui

import android.content.Context

import bo.cotel.sipwisemobile.storage.AppPreferences
import bo.cotel.sipwisemobile.viewmodel.LoginViewModel

suspend fun syncConfiguration(context: Context, loginViewModel: LoginViewModel) {
    val telefono = AppPreferences.getTelefono(context)
    loginViewModel.sincronizarConfiguracion(context, telefono)
}
