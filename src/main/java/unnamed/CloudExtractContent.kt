/*
 * Renders a progress panel for a cloud partition extraction, reading every value from one observed
 * CloudExtractUiState. A title, the comma-joined partition list, a percentage, a bar and a status
 * line are stacked in a centered, padded column. Each field is read through progressState.value
 * inside the composable, so a new state value recomposes the whole panel.
 */
package unnamed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.CloudExtractContent(progressState: State<CloudExtractUiState>) {
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("正在提取分区", color = AppColors.primary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(12.dp))
        // Partition names are joined with ", " and cut with an ellipsis after two lines, which
        // keeps the panel height bounded for long selections.
        Text(
            progressState.value.selectedPartitions.joinToString(", "),
            color = AppColors.textSecondary, fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 2
        )
        Spacer(modifier = Modifier.height(16.dp))

        Text("${progressState.value.progress}%", color = AppColors.text, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(modifier = Modifier.height(8.dp))
        // progress is a percentage, so dividing by 100f maps 45 to 0.45 for the bar; at 100 or
        // above the bar switches to the info color.
        LinearProgressIndicator(
            progress = progressState.value.progress / 100f,
            modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
            color = if (progressState.value.progress >= 100) AppColors.info else AppColors.primary,
            trackColor = AppColors.outline
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            progressState.value.statusMessage,
            color = AppColors.textSecondary, fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 1
        )
    }
}
