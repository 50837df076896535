package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Shared composable content, built once and used by every caller.
 */
object ScreenLambdas {
    /** The content of LinkCardContent's copy button. */
    val copyButtonLabel: @Composable RowScope.() -> Unit = CopyButtonContent
}
