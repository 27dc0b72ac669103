/*
 * Provides two traffic-camera screens. TrafficScreen loads the camera list once from
 * TrafficRepository and shows it through ContentListScreen. TrafficPlayerScreen plays the chosen
 * camera through StreamPlayer, building each URL with TrafficServer.getStreamUrl from the stored
 * host and credentials and the camera's streamId. The player keeps its position in local state, so
 * previous and next wrap around the list.
 */
package bo.cotel.sipwisemobile.ui.traffic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import bo.cotel.sipwisemobile.traffic.TrafficCamera
import bo.cotel.sipwisemobile.traffic.TrafficRepository
import bo.cotel.sipwisemobile.traffic.TrafficServer

@Composable
fun TrafficScreen(
    onBackToHome: () -> Unit,
    onCameraSelected: (List<TrafficCamera>, Int) -> Unit
) {
    val context = LocalContext.current
    // null while loading. On failure it stays null and error is set instead.
    var cameras by remember { mutableStateOf<List<TrafficCamera>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try {
            cameras = TrafficRepository(context).getCameras()
        } catch (e: Exception) {
            error = "No se pudieron cargar las cámaras: ${e.message}"
        }
    }
    ContentListScreen(
        title = "Tráfico vial",
        names = cameras?.map { it.name },
        error = error,
        emptyText = "No hay cámaras disponibles",
        onBack = onBackToHome,
        onItemClick = { index -> cameras?.let { onCameraSelected(it, index) } }
    )
}

/** Back is handled by MainScreen's BackHandler, which calls the same step as onBackToCameras. */
@Composable
fun TrafficPlayerScreen(
    cameras: List<TrafficCamera>,
    initialCameraIndex: Int,
    onBackToCameras: () -> Unit
) {
    // remember has no key, so initialCameraIndex only sets the starting position. cameras must be
    // non-empty and the index in range.
    var index by remember { mutableIntStateOf(initialCameraIndex) }
    val camera = cameras[index]
    StreamPlayer(
        camera = camera,
        streamUrl = { TrafficServer.getStreamUrl(it.host, it.username, it.password, camera.streamId) },
        onPrevious = { index = (index - 1 + cameras.size) % cameras.size },
        onNext = { index = (index + 1) % cameras.size },
        onBack = onBackToCameras
    )
}
