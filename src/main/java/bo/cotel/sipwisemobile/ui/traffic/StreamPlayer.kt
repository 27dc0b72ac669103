/*
 * Plays a network stream with Media3 ExoPlayer inside a PlayerView, under a top row with back, the
 * item name, and previous and next buttons. produceState reads the content host and credentials
 * from AppPreferences into a TrafficConfig, and the URL is derived from it on each recomposition.
 * A DisposableEffect keyed on that URL owns the ExoPlayer and publishes it in player for the
 * AndroidView. Each DisposableEffect returns a helper result as its dispose step, and a
 * PlaybackErrorListener sets playbackError to show a centred message.
 */
package bo.cotel.sipwisemobile.ui.traffic

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import bo.cotel.sipwisemobile.storage.AppPreferences
import bo.cotel.sipwisemobile.traffic.TrafficCamera
import bo.cotel.sipwisemobile.traffic.TrafficConfig

/**
 * Full-screen player shared by the traffic and OTT players. The content settings are read once,
 * then streamUrl builds the URL of the current item. Each URL gets its own ExoPlayer, released
 * when the URL changes or the screen leaves. While shown, the screen follows the sensor (the
 * orientation before is restored on leaving) and hides the system bars in landscape.
 */
@Composable
internal fun StreamPlayer(
    camera: TrafficCamera,
    streamUrl: (TrafficConfig) -> String,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // If the context is not an Activity, activity is null and the orientation and system-bar steps
    // do nothing.
    val activity = context as? Activity
    // Read from LocalConfiguration, so a rotation recomposes this function and re-keys the
    // system-bar effect.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // A plain MutableState read through .value. The listener gets the state object itself, so it
    // can write to it from outside composition.
    val playbackError = remember { mutableStateOf(false) }
    var player by remember { mutableStateOf<ExoPlayer?>(null) }
    // The state starts as null, so the first frames have no URL and no player. The preferences are
    // read once, in the produce coroutine.
    val config by produceState<TrafficConfig?>(null) {
        value = TrafficConfig(
            AppPreferences.getContenidoHost(context),
            AppPreferences.getContenidoUsuario(context),
            AppPreferences.getContenidoPassword(context)
        )
    }
    // streamUrl is called only once config exists. It runs again on each recomposition, but an
    // equal string leaves the URL effect untouched.
    val url = config?.let(streamUrl)

    DisposableEffect(activity) {
        // The current orientation is saved before it is overridden so that dispose can put it
        // back. With no activity it falls back to UNSPECIFIED.
        val originalOrientation = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        OrientationRestoreEffect(activity, originalOrientation)
    }
    DisposableEffect(isLandscape) {
        val window = activity?.window
        // In portrait nothing is hidden. Turning back to portrait disposes the landscape run,
        // whose helper receives the old isLandscape.
        if (isLandscape && window != null) {
            WindowCompat.getInsetsController(window, window.decorView)
                .hide(WindowInsetsCompat.Type.systemBars())
        }
        SystemBarsRestoreEffect(isLandscape, window)
    }
    // When next or previous changes the URL, the old effect's dispose runs before this block, so
    // one player is replaced by another.
    DisposableEffect(url) {
        // While the config is loading there is nothing to build, so only a no-op disposer is
        // returned.
        if (url == null) return@DisposableEffect onDispose {}
        // Cleared for each new URL, so an error from the previous item does not stay on screen.
        playbackError.value = false
        val listener = PlaybackErrorListener(camera, playbackError)
        val exoPlayer = ExoPlayer.Builder(context).build()
        exoPlayer.addListener(listener)
        exoPlayer.setMediaItem(MediaItem.fromUri(url))
        exoPlayer.prepare()
        // prepare starts loading, and playWhenReady makes playback begin once enough is buffered,
        // without a tap.
        exoPlayer.playWhenReady = true
        // Writing the state triggers the AndroidView update below, which attaches this player to
        // the PlayerView.
        player = exoPlayer
        PlayerReleaseEffect(exoPlayer, listener)
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The PlayerView is created once. update runs again whenever player changes.
        AndroidView(
            factory = { PlayerView(it) },
            update = { it.player = player },
            modifier = Modifier.fillMaxSize()
        )
        Row(
            modifier = Modifier.fillMaxWidth().align(Alignment.TopStart),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White)
            }
            Text(camera.name, color = Color.White, modifier = Modifier.weight(1f))
            TextButton(onClick = onPrevious) { Text("Anterior", color = Color.White) }
            TextButton(onClick = onNext) { Text("Siguiente", color = Color.White) }
        }
        // Drawn over the video after the listener has set the flag for the current URL.
        if (playbackError.value) {
            Text(
                "No se pudo reproducir la señal",
                color = Color.White,
                modifier = Modifier.align(Alignment.Center)
            )
        }
    }
}
