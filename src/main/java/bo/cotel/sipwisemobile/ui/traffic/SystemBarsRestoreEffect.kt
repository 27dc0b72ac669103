/*
 * Disposal hook that shows the system bars again, but only when the effect was created in
 * landscape and a window exists. In portrait, or with a null window, dispose does nothing.
 */
package bo.cotel.sipwisemobile.ui.traffic

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

internal class SystemBarsRestoreEffect(
    private val isLandscape: Boolean,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        if (isLandscape && window != null) {
            WindowCompat.getInsetsController(window, window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
