package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Each holder is created once at class load and shared by every use.
 */
object CloudExtractLabels {
    /** Placeholder of the OTA address field. */
    val urlPlaceholder: @Composable () -> Unit = TextLambdas.CLOUD_INPUT_LABEL
    /** Label of the select-all button over the partition chips. */
    val selectAllLabel: @Composable RowScope.() -> Unit = { Text("全选", color = AppColors.info, fontSize = 12.sp) }
    /** Label of the clear-selection button. */
    val clearSelectionLabel: @Composable RowScope.() -> Unit = { Text("清空", color = AppColors.warning, fontSize = 12.sp) }
}
