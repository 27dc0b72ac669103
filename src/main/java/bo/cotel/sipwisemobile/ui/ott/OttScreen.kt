/*
 * Chains three OTT screens through callbacks. OttScreen loads the live categories,
 * OttChannelsScreen loads the streams of one category id, and OttPlayerScreen plays one stream
 * from that list through the shared StreamPlayer. Each list screen keeps its loaded list and an
 * error string in Compose state and fills them in a LaunchedEffect through OttRepository.
 * ContentListScreen then shows them, and the row index it returns indexes the same list that
 * produced the names.
 */
package bo.cotel.sipwisemobile.ui.ott

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import bo.cotel.sipwisemobile.ott.OttCategory
import bo.cotel.sipwisemobile.ott.OttLiveStream
import bo.cotel.sipwisemobile.ott.OttRepository
import bo.cotel.sipwisemobile.ott.OttServer
import bo.cotel.sipwisemobile.traffic.TrafficCamera
import bo.cotel.sipwisemobile.ui.traffic.ContentListScreen
import bo.cotel.sipwisemobile.ui.traffic.StreamPlayer

/** Live categories; OttRepository already leaves out the cameras category. */
@Composable
fun OttScreen(
    onBackToHome: () -> Unit,
    onCategorySelected: (OttCategory) -> Unit
) {
    val context = LocalContext.current
    // null means the load has not finished. An empty list means the load succeeded with no
    // categories.
    var categories by remember { mutableStateOf<List<OttCategory>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try {
            categories = OttRepository(context).getLiveCategories()
        } catch (e: Exception) {
            // On any exception categories stays null, and ContentListScreen shows this text in
            // place of the spinner.
            error = "No se pudieron cargar las categorías: ${e.message}"
        }
    }
    ContentListScreen(
        title = "TV en vivo",
        names = categories?.map { it.categoryName },
        error = error,
        emptyText = "No hay categorías disponibles",
        onBack = onBackToHome,
        onItemClick = { index -> categories?.let { onCategorySelected(it[index]) } }
    )
}

@Composable
fun OttChannelsScreen(
    categoryId: String,
    categoryName: String,
    onBackToCategories: () -> Unit,
    onChannelSelected: (List<OttLiveStream>, Int) -> Unit
) {
    val context = LocalContext.current
    // Keyed on categoryId, so opening another category resets both values to null and shows the
    // spinner, not the previous category's channels.
    var channels by remember(categoryId) { mutableStateOf<List<OttLiveStream>?>(null) }
    var error by remember(categoryId) { mutableStateOf<String?>(null) }
    // A new categoryId cancels the running load and starts another.
    LaunchedEffect(categoryId) {
        try {
            channels = OttRepository(context).getLiveStreams(categoryId)
        } catch (e: Exception) {
            error = "No se pudieron cargar los canales: ${e.message}"
        }
    }
    ContentListScreen(
        title = categoryName,
        names = channels?.map { it.name },
        error = error,
        emptyText = "No hay canales en esta categoría",
        onBack = onBackToCategories,
        onItemClick = { index -> channels?.let { onChannelSelected(it, index) } }
    )
}

/**
 * The channel goes to the shared player as a TrafficCamera (same id, name and icon), which its
 * error listener logs. Back is handled by MainScreen's BackHandler, as onBackToChannels does.
 */
@Composable
fun OttPlayerScreen(
    channels: List<OttLiveStream>,
    initialChannelIndex: Int,
    onBackToChannels: () -> Unit
) {
    // remember has no key, so initialChannelIndex is read only on the first composition and later
    // values are ignored.
    var index by remember { mutableIntStateOf(initialChannelIndex) }
    // Precondition: channels is non-empty and initialChannelIndex is within it, or this lookup
    // throws.
    val channel = channels[index]
    StreamPlayer(
        camera = TrafficCamera(channel.streamId, channel.name, channel.streamIcon),
        streamUrl = {
            OttServer.getLiveStreamUrl(it.host, it.username, it.password, channel.streamId, channel.containerExtension)
        },
        onPrevious = { index = (index - 1 + channels.size) % channels.size },
        onNext = { index = (index + 1) % channels.size },
        onBack = onBackToChannels
    )
}
