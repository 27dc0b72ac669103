/*
 * Disposal hook that sets the activity's requested orientation back to the stored value, and does
 * nothing when the activity is null.
 */
package bo.cotel.sipwisemobile.ui.traffic

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

internal class OrientationRestoreEffect(
    private val activity: Activity?,
    private val originalOrientation: Int,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = originalOrientation
    }
}
