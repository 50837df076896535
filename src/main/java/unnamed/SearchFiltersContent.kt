/*
 * Wraps a fixed state snapshot and the view model so searchFilters can be called as Content(); a
 * new snapshot needs a new instance.
 */
package unnamed

import androidx.compose.runtime.Composable

/**
 * Holds the state and view model so the search filters can be composed through Content().
 */
class SearchFiltersContent(private val uiState: RomSearchUiState, private val viewModel: RomSearchViewModel) {
    @Composable
    fun Content() {
        searchFilters(uiState, viewModel)
    }
}
