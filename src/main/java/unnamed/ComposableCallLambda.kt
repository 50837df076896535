@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// Re-runs a composable with its captured arguments when its recompose scope is invalidated.
class ComposableCallLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    private val changedFlags: Int,
    private val cmd: Int
) : (Composer, Int) -> Unit {
    /**
     * Bit 0 is OR-ed into the stored flags before updateChangedFlags, so the re-run composable is
     * flagged to recompose rather than skip.
     */
    override operator fun invoke(composer: Composer, changed: Int) {
        // Any cmd other than 0 goes to the overlay, and casts that don't match cmd throw
        // ClassCastException.
        when (cmd) {
            0 -> unnamed.renderC16Content(
                first as DownloadUiState,
                second as DownloadViewModel,
                third as Context,
                composer,
                updateChangedFlags(changedFlags or 1)
            )
            else -> unnamed.showDownloadOverlay(
                first as String,
                second as DownloadProgress,
                third as (() -> Unit),
                composer,
                updateChangedFlags(changedFlags or 1)
            )
        }
    }
}
