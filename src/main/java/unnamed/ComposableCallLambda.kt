/*
 * Casts the three captured arguments to the parameter types of the composable picked by cmd, then
 * calls that composable inside the current composition.
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.Composable

// Runs one of two composables with its captured arguments.
class ComposableCallLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    private val cmd: Int
) {
    @Composable
    operator fun invoke() {
        // cmd 0 selects renderC16Content, and any other value selects DownloadOverlayContent. A
        // mismatch between the captured arguments and the chosen branch throws ClassCastException.
        when (cmd) {
            0 -> renderC16Content(
                first as RomSearchUiState,
                second as RomSearchViewModel,
                third as Context
            )
            else -> DownloadOverlayContent(
                first as String,
                second as DownloadProgress?,
                third as (() -> Unit)
            )
        }
    }
}
