package bo.cotel.sipwisemobile.storage

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mapea cada Preferences al valor de TRAFICO_VIAL (false si no está definido).
 */
internal class TraficoVialFlowMap(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    /**
     * Emits once per upstream Preferences, even when TRAFICO_VIAL is unchanged.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A missing key yields false, so unset and disabled look identical.
        upstream.collect { prefs -> collector.emit(prefs[AppPreferences.TRAFICO_VIAL] ?: false) }
    }
}
