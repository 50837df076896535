/*
 * Draws the cloud-extract tab from ExtractViewModel's state flow as a scrolling column of cards.
 * Only the first card always shows; each of the others appears when its part of the state calls
 * for it. The state is collected once and handed as a State object to each card's content, so
 * those contents read the latest value themselves. Card shape and colours are built once per
 * composition and reused for every card.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The cloud extract tab: address and buttons, partition chips, progress, log and results, each in
 * its own card. An error in the state is shown once as a toast and then cleared.
 */
@Composable
fun CloudExtractScreen(viewModel: ExtractViewModel = viewModel()) {
    // Recomposes the screen on each new CloudExtractUiState the flow emits.
    val uiState = viewModel.uiStateFlow.collectAsState()
    val context = LocalContext.current
    // Keyed on the message, so the effect starts again only when errorMessage changes; the same
    // text set twice with no clear in between does not show a second time.
    LaunchedEffect(uiState.value.errorMessage, block = ErrorToastEffect(uiState, context, viewModel))
    val cardShape = RoundedCornerShape(12.dp)
    val cardColors = CardDefaults.cardColors(containerColor = AppColors.surface)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Card(Modifier.fillMaxWidth(), shape = cardShape, colors = cardColors) {
            with(CloudExtractColumnContent(uiState, viewModel)) { invoke() }
        }
        // Shown only after a listing produced at least one partition.
        if (uiState.value.partitionList.isNotEmpty()) {
            Card(Modifier.fillMaxWidth(), shape = cardShape, colors = cardColors) {
                PartitionSelectionContent(uiState, viewModel)
            }
        }
        // Extraction progress takes priority. Otherwise the download card shows while listing or
        // once progress is above 0; for example, progress 40 with no extraction shows it, and
        // progress 0 with no listing shows neither card.
        if (uiState.value.isExtracting) {
            Card(Modifier.fillMaxWidth(), shape = cardShape, colors = cardColors) {
                CloudExtractContent(uiState)
            }
        } else if (uiState.value.isListingPartitions || uiState.value.progress > 0) {
            Card(Modifier.fillMaxWidth(), shape = cardShape, colors = cardColors, content = DownloadProgressContent(uiState))
        }
        if (uiState.value.logMessages.isNotEmpty()) {
            Card(Modifier.fillMaxWidth(), shape = cardShape, colors = cardColors) {
                CloudExtractLogContent(viewModel, uiState)
            }
        }
        // Results appear only once extractionComplete is set, which also clears isExtracting in
        // the same state write.
        if (uiState.value.extractionComplete) {
            Card(Modifier.fillMaxWidth(), shape = cardShape, colors = cardColors) {
                with(ExtractResultColumn(uiState)) { Content() }
            }
        }
    }
}
