package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Each holder is created once at class load and shared by every use.
 */
object PreviewLambdas {
    /** Placeholder of the OTA address field. */
    val headerLambda: @Composable () -> Unit = TextLambdas.CLOUD_INPUT_LABEL
    /** Label of the select-all button over the partition chips. */
    val footerLambda: @Composable RowScope.() -> Unit = { Text("全选", color = AppColors.info, fontSize = 12.sp) }
    /** Label of the clear-selection button. */
    val itemLambda: @Composable RowScope.() -> Unit = { Text("清空", color = AppColors.warning, fontSize = 12.sp) }
}
