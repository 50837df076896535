/*
 * Renders the extract screen's partition picker from one snapshot of CloudExtractUiState: the
 * output directory, a header with the partition count and two buttons, a grid of filter chips
 * three per row, and a line listing the chosen names. The composable only reads state. Every
 * change goes back through the view model: togglePartition for a single chip, otaAction for the
 * header buttons. A chip therefore redraws as selected only after the view model publishes a new
 * selectedPartitions.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared as a ColumnScope extension, so it can be called only from inside a Column's content.
 */
@Composable
fun ColumnScope.PartitionSelectionContent(
    uiState: State<CloudExtractUiState>,
    viewModel: ExtractViewModel
) {
    // Reading value once here subscribes this composable to state changes, and the whole layout
    // draws from that one snapshot.
    val state = uiState.value
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Text("下载至:", color = AppColors.warning, fontSize = 11.sp)
        // Long output paths are cut to two lines with an ellipsis.
        Text(
            state.outputDir,
            color = AppColors.primaryVariant.copy(alpha = 0.7f),
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        // SpaceBetween pins the count text to the left edge and the button pair to the right edge
        // of the full-width row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count in the header follows partitionList.size, so an empty list shows zero and
            // no chip rows.
            Text(
                "分区列表 (${state.partitionList.size}个)",
                color = AppColors.primaryVariant,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each header button sends its own code to viewModel.otaAction and takes its label
                // from CloudExtractLabels. The chips change only once the view model updates the
                // state.
                TextButton(
                    onClick = { viewModel.otaAction(2) },
                    content = CloudExtractLabels.selectAllLabel
                )
                TextButton(
                    onClick = { viewModel.otaAction(3) },
                    content = CloudExtractLabels.clearSelectionLabel
                )
            }
        }
        Spacer(modifier = Modifier.height(4.dp))

        // chunked(3) splits the list into rows of at most three, so 7 partitions give rows of 3, 3
        // and 1.
        state.partitionList.chunked(3).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // isSelected tests membership in selectedPartitions. A name listed twice in
                // partitionList therefore gives two chips that show as selected or unselected
                // together.
                rowItems.forEach { partition ->
                    val isSelected = partition in state.selectedPartitions
                    // Chips for these partition names get the info tint and border instead of
                    // primaryVariant.
                    val isCommon = partition in listOf(
                        "boot",
                        "recovery",
                        "init_boot",
                        "vbmeta",
                        "dtbo",
                        "vendor_boot"
                    )
                    // Every unselected chip uses surfaceVariant, so an unselected common partition
                    // stands out only by the border colour chosen below.
                    val chipColors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = if (isCommon) AppColors.info.copy(
                            alpha = 0.3f
                        ) else AppColors.primaryVariant.copy(alpha = 0.3f),
                        containerColor = AppColors.surfaceVariant
                    )
                    // enabled is always true, so only the selected flag decides between the
                    // unselected and the selected border colour.
                    val chipBorder = FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = isSelected,
                        borderColor = if (isCommon) AppColors.info.copy(alpha = 0.5f) else AppColors.overlay,
                        selectedBorderColor = if (isCommon) AppColors.info else AppColors.primaryVariant,
                    )
                    // weight(1f) splits the row equally among the three slots, chips and padding
                    // spacers alike.
                    FilterChip(
                        selected = isSelected,
                        onClick = { viewModel.togglePartition(partition) },
                        label = { EllipsisTextContent(partition) },
                        modifier = Modifier.weight(1f),
                        colors = chipColors,
                        border = chipBorder
                    )
                }
                // Pads a short last row with weighted spacers so its chips keep one-third width. A
                // row of 1 gets 2 spacers.
                repeat(3 - rowItems.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
            // This 4dp gap follows every chip row, the last one included, so the selection summary
            // sits below a gap as well.
            Spacer(modifier = Modifier.height(4.dp))
        }
        // With nothing selected, the label ends right after the colon.
        Text(
            "已选择: ${state.selectedPartitions.joinToString(", ")}",
            color = AppColors.warning,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}
