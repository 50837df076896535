/*
 * Renders the cloud-extract panel: a bold heading, a text field for an OTA package address, and a
 * row of two action buttons. Every value is read from the shared uiState during composition, so
 * changes to the input URL, the listing and extracting flags, or the selected partitions redraw
 * the panel. Edits and clicks go to the view model through RomFilterSelectionHandler and
 * OtaActionLambda objects, and the numbers 0 and 1 tell the two buttons apart. Either flag locks
 * both buttons together, and the second button also needs a non-empty partition selection.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ==================== 云端提取 ====================

class CloudExtractColumnContent(
    private val uiState: State<CloudExtractUiState>,
    private val viewModel: ExtractViewModel
) {
    /**
     * Declared as an extension on ColumnScope, so it can only be called from inside a parent
     * Column's content, where it adds its own padded column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Heading reads "OTA package address" in bold.
            Text(
                "OTA包地址",
                color = AppColors.primaryVariant,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Controlled field: it shows uiState.value.inputUrl and hands each edit to a
            // RomFilterSelectionHandler built with the view model and 0, so typed text appears
            // only once that state changes. Up to three lines keep a long address readable.
            OutlinedTextField(
                value = uiState.value.inputUrl,
                onValueChange = RomFilterSelectionHandler(viewModel, 0),
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current.copy(
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace
                ),
                placeholder = CloudExtractLabels.urlPlaceholder,
                maxLines = 3,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = AppColors.error,
                    focusedContainerColor = AppColors.surfaceVariant,
                    unfocusedContainerColor = AppColors.surfaceVariant,
                    cursorColor = AppColors.primaryVariant,
                    focusedBorderColor = AppColors.primaryVariant,
                    unfocusedBorderColor = AppColors.primaryVariant.copy(alpha = 0.4f)
                )
            )

            Spacer(modifier = Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons have weight 1f, so they split the row width equally after the 8 dp
                // gap. This one is disabled while isListingPartitions or isExtracting is true.
                Button(
                    onClick = OtaActionLambda(viewModel, 0),
                    modifier = Modifier.weight(1f),
                    enabled = !uiState.value.isListingPartitions && !uiState.value.isExtracting,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.primaryVariant)
                ) {
                    // Receives the same State object rather than a snapshot of its value.
                    ListPartitionsButtonContent(uiState)
                }

                // Needs both flags false and at least one selected partition: with both flags
                // false and selectedPartitions empty it stays disabled, drawn in AppColors.info at
                // 30% alpha.
                Button(
                    onClick = OtaActionLambda(viewModel, 1),
                    modifier = Modifier.weight(1f),
                    enabled = !uiState.value.isExtracting && !uiState.value.isListingPartitions && uiState.value.selectedPartitions.isNotEmpty(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AppColors.info,
                        disabledContainerColor = AppColors.info.copy(alpha = 0.3f)
                    )
                ) {
                    // While extraction runs, a 16 dp white spinner and an 8 dp gap come before the
                    // download icon; the button is disabled then, so it only shows progress.
                    if (uiState.value.isExtracting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    Icon(
                        Icons.Filled.Download,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // Label reads "extract partitions"; the icon has no content description, so
                    // this text is the button's only readable label.
                    Text(
                        "提取分区",
                        color = AppColors.tertiary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

        }
    }
}
