/*
 * Provides the list screen used by the traffic and OTT screens: a Scaffold with a centred title
 * and back arrow over a body picked from four states. Callers pass only row names and receive only
 * the clicked row's index, which they use to look up their own list. The body checks error, then
 * null names, then an empty list, and falls through to the list itself.
 */
package bo.cotel.sipwisemobile.ui.traffic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * List screen shared by the traffic and OTT lists. The error text wins over the list; null names
 * means still loading.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ContentListScreen(
    title: String,
    names: List<String>?,
    error: String?,
    emptyText: String,
    onBack: () -> Unit,
    onItemClick: (Int) -> Unit
) {
    // The Scaffold's innerPadding is applied to the body, so the first row is not drawn under the
    // top bar.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                    }
                }
            )
        }
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // The first matching branch wins. With error "x" and names ["a"], only the error text
            // shows.
            when {
                error != null -> Text(error, Modifier.align(Alignment.Center).padding(16.dp))
                names == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // An empty list is a finished load with nothing in it, so it shows emptyText
                // rather than the spinner.
                names.isEmpty() -> Text(emptyText, Modifier.align(Alignment.Center).padding(16.dp))
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Rows are identified by position. Tapping the third row calls onItemClick(2).
                    // clickable comes before padding, so the padded area also responds to taps.
                    itemsIndexed(names) { index, name ->
                        Text(
                            text = name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onItemClick(index) }
                                .padding(16.dp)
                        )
                        // A divider follows every row, the last one included.
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}
