/*
 * Disposal hook for a player that detaches the error listener before releasing the player, so the
 * listener is not notified during release.
 */
package bo.cotel.sipwisemobile.ui.traffic

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerReleaseEffect(
    private val player: ExoPlayer,
    private val listener: PlaybackErrorListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
