/*
 * Stores the TRAFICO_VIAL enabled flag; TraficoVialFlowMap reads an unset key as false.
 */
package bo.cotel.sipwisemobile.storage

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setTraficoVial(habilitado: Boolean) {
    this[AppPreferences.TRAFICO_VIAL] = habilitado
}
