/*
 * Composes the ROM search tab from the single RomSearchUiState the view model publishes on
 * uiStateFlow. Each recomposition reads one snapshot and branches on its flags: isLoading, then
 * isC16Mode, then whether results is empty; isDownloading adds an overlay on top. Every input goes
 * back to the view model through small action objects that carry a numeric code, so the screen
 * itself keeps only each dropdown's expanded flag. Error and copy messages surface as toasts
 * through LaunchedEffect.
 */
package unnamed

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The ROM search tab: the loading text until the indexes are in, then the filters and either the
 * C16 direct-link browser or the result list, with the download overlay on top while a download
 * runs.
 */
@Composable
fun RomSearchScreen(viewModel: RomSearchViewModel = viewModel()) {
    // Reading state.value below makes the whole screen recompose on every new emission from the
    // flow.
    val state = viewModel.uiStateFlow.collectAsState()
    val context = LocalContext.current
    val current = state.value

    // Keyed on the message, so each effect runs once per distinct non-null text and is cancelled
    // when the message changes or becomes null.
    current.errorMessage?.let { LaunchedEffect(it, block = LongToastEffect(context, it, viewModel)) }
    current.copiedMessage?.let { LaunchedEffect(it, block = ShortToastEffect(context, it, viewModel)) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            // While isLoading is true, the filters and results are not composed at all; only the
            // spinner and loadingProgress show.
            if (current.isLoading) {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = AppColors.primaryVariant)
                    Spacer(Modifier.height(12.dp))
                    Text(current.loadingProgress, color = AppColors.warning, fontSize = 13.sp)
                }
            } else {
                SearchFiltersContent(current, viewModel).Content()
                Spacer(Modifier.height(8.dp))
                if (current.isC16Mode) {
                    renderC16Content(current, viewModel, context)
                } else {
                    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // An empty result list still gets one item, and RomSearchItemContent
                        // receives the State rather than this snapshot.
                        if (current.results.isEmpty()) {
                            item { RomSearchItemContent(state) }
                        } else {
                            // Stable keys from TextLambdas.ITEM_KEY keep each card's remembered
                            // state with the same entry when the list changes. The content lambda
                            // ignores the item and builds the row from results by its index.
                            itemsIndexed(current.results, key = TextLambdas.ITEM_KEY) { index, _ ->
                                RomItemsIndexedContent(current.results, state, context, viewModel)(this, index)
                            }
                        }
                    }
                }
            }
        }
        // As the Box's second child, the overlay draws over the whole column, which stays composed
        // underneath.
        if (current.isDownloading) {
            Box(Modifier.fillMaxSize().background(Color(0xB3000000)), contentAlignment = Alignment.Center) {
                Card(Modifier.padding(24.dp), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = AppColors.surface)) {
                    DownloadOverlayContent(current.downloadFilename, current.downloadProgress, ActionReference(viewModel, 0))
                }
            }
        }
    }
}

/**
 * Category, series, device, OS version and flash type pickers and the keyword field. In C16 mode
 * only the category picker stays; the C16 browser brings its own.
 */
@Composable
fun searchFilters(state: RomSearchUiState, viewModel: RomSearchViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each picker gets its own RomFilterSelectionHandler code. Series and device follow
            // seriesEnabled and deviceEnabled, while category, version and type are always
            // enabled.
            dropdownSelector("分类", state.categories, state.selectedCategory, RomFilterSelectionHandler(viewModel, 3), Modifier.weight(1f), true)
            if (!state.isC16Mode) {
                dropdownSelector("系列", state.seriesList, state.selectedSeries, RomFilterSelectionHandler(viewModel, 4), Modifier.weight(1f), state.seriesEnabled)
            }
        }
        if (!state.isC16Mode) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                dropdownSelector("机型", state.devices, state.selectedDevice, RomFilterSelectionHandler(viewModel, 5), Modifier.weight(1f), state.deviceEnabled)
                dropdownSelector("版本", state.osVersions, state.selectedOsVersion, RomFilterSelectionHandler(viewModel, 6), Modifier.weight(1f), true)
                dropdownSelector("类型", state.flashTypes, state.selectedFlashType, RomFilterSelectionHandler(viewModel, 7), Modifier.weight(1f), true)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // onValueChange is a RomFilterSelectionHandler too, so each keystroke goes to the
                // view model and the field shows state.keyword as it comes back.
                OutlinedTextField(
                    value = state.keyword,
                    onValueChange = RomFilterSelectionHandler(viewModel, 8),
                    label = TextLambdas.ROM_SEARCH_LABEL,
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = ActionReference(viewModel, 1)) { SearchIconContent() }
            }
        }
    }
}

/**
 * A labelled button showing the current choice; it opens a menu of [items] and hands the chosen
 * one to [onSelect].
 */
@Composable
fun dropdownSelector(
    title: String,
    items: List<String>,
    label: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Each selector has its own open flag, remembered without a key, so it survives changes to
    // items or label.
    val expanded = remember { mutableStateOf(false) }
    Box(modifier) {
        // When enabled is false, the button cannot be pressed, so the menu cannot be opened.
        OutlinedButton(
            onClick = { expanded.value = true },
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
        ) {
            // weight(1f) gives the two texts all the width the arrow leaves; the current choice is
            // cut to one line with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(title, color = AppColors.muted, fontSize = 10.sp)
                Text(label, color = AppColors.error, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            DropdownArrowIcon(expanded)
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            DropdownItems(items, onSelect, expanded)
        }
    }
}

/**
 * The C16 direct-link browser: device, region and version pickers; choosing a version fetches its
 * links, listed below with a copy button each.
 */
@Composable
fun renderC16Content(state: RomSearchUiState, viewModel: RomSearchViewModel, context: Context) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // With c16Unavailable set, return@Column leaves after the notice, so no pickers and no
        // link list are composed.
        if (state.c16Unavailable) {
            Text("C16设备未加载", color = AppColors.warning, fontSize = 13.sp)
            return@Column
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            dropdownSelector("设备", state.c16DeviceNames, state.c16SelectedDevice, RomFilterSelectionHandler(viewModel, 1), Modifier.weight(1f), true)
            dropdownSelector("地区", state.c16Regions, state.c16SelectedRegion, RomFilterSelectionHandler(viewModel, 2), Modifier.weight(1f), true)
        }
        // Built per composition from this snapshot. The version picker is disabled while
        // isC16Loading is true, so no second version can be chosen while one is loading.
        val chooseVersion = ActionLambda(0, state, viewModel)
        Row(verticalAlignment = Alignment.CenterVertically) {
            dropdownSelector("版本", state.c16Versions, state.c16SelectedVersion, { chooseVersion(it) }, Modifier.weight(1f), !state.isC16Loading)
            if (state.isC16Loading) {
                CircularProgressIndicator(Modifier.padding(start = 8.dp).size(20.dp), color = AppColors.primaryVariant, strokeWidth = 2.dp)
            }
        }
        // The link list is another ActionLambda, invoked with the LazyListScope so it adds its own
        // items from the snapshot and context.
        val linkList = ActionLambda(1, state, context)
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) { linkList(this) }
    }
}
