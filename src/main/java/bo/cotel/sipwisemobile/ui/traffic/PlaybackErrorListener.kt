/*
 * Reports playback failures of one traffic camera to Compose state. An error is logged with the
 * camera name and error code, and the shared flag is raised; the flag is lowered once the player
 * reports the ready state.
 */
package bo.cotel.sipwisemobile.ui.traffic

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import bo.cotel.sipwisemobile.traffic.TrafficCamera

internal class PlaybackErrorListener(
    private val currentCamera: TrafficCamera,
    private val playbackError: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        Log.e(
            "TRAFFIC_PLAYER",
            "Error reproduciendo cámara ${currentCamera.name}: ${error.errorCodeName} - ${error.message}",
            error,
        )
        // Composables that read this state recompose when it changes, so the flag raised here can
        // drive what the screen shows.
        playbackError.value = true
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Clear the error flag once the stream is ready again
        if (playbackState == Player.STATE_READY) {
            playbackError.value = false
        }
    }
}
