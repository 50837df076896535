/*
 * Holds two composable label lambdas and a list item key function. Each is created once, so
 * callers get the same instances on every recomposition.
 */
package unnamed

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.lansarex.romtool.data.model.RomItem

object TextLambdas {
    val CLOUD_INPUT_LABEL: @Composable () -> Unit = { CloudInputLabel() }
    val ROM_SEARCH_LABEL: @Composable () -> Unit = { RomSearchLabel() }
    /**
     * Joins version, source and position. For example, version 1.2, source a and index 3 give
     * "1.2_a_3". The index keeps keys distinct when two items share version and source.
     */
    val ITEM_KEY: (Int, RomItem) -> Any = { index, item -> "${item.version}_${item.source}_$index" }

    @Composable
    private fun CloudInputLabel() {
        Text("\u8f93\u5165OTA\u5305URL (https://...) \u6216\u672c\u5730\u8def\u5f84", color = AppColors.success, fontSize = 12.sp)
    }

    @Composable
    private fun RomSearchLabel() {
        Text("\u4ee3\u53f7/\u673a\u578b\u641c\u7d22", color = AppColors.muted, fontSize = 13.sp)
    }
}
