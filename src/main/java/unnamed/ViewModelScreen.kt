/*
 * Chooses the screen by kind and passes the view model cast to that screen's type, so one holder
 * class can host either tab.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel

class ViewModelScreen(private val kind: Int, private val viewModel: ViewModel) {
    @Composable
    fun Content() {
        // Kind 0 needs an ExtractViewModel, any other kind a RomSearchViewModel, or the cast
        // throws.
        when (kind) {
            0 -> CloudExtractScreen(viewModel as ExtractViewModel)
            else -> RomSearchScreen(viewModel as RomSearchViewModel)
        }
    }
}
