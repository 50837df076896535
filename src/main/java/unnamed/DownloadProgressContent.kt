/*
 * Builds the body of a progress card from a CloudExtractUiState held in a Compose State: a bold
 * heading, a bar filled from the percentage, and a row with the status message and the numeric
 * percent. The state value is read inside the returned lambda, so a change to progressState
 * recomposes the card.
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

internal fun DownloadProgressContent(
    progressState: State<CloudExtractUiState>,
): @Composable ColumnScope.() -> Unit = {
    val progress = progressState.value
    Column(
        modifier = Modifier
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = "进度",
            color = AppColors.primaryVariant,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The progress value is treated as 0 to 100. For example, 45 gives a fraction of 0.45,
        // which fills nearly half the bar.
        LinearProgressIndicator(
            progress = progress.progress / 100f,
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp)),
            color = if (progress.progress >= 100) {
                // At 100 or above, the bar switches to the info colour to mark completion. Below
                // that, it uses the primary variant.
                AppColors.info
            } else {
                AppColors.primaryVariant
            },
            trackColor = AppColors.surfaceVariant,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The weight lets the message take the space left over after the percent label. The
            // one-line ellipsis keeps a long message from pushing the percent off the row.
            Text(
                text = progress.statusMessage,
                modifier = Modifier.weight(1f),
                color = AppColors.warning,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = "${progress.progress}%",
                color = AppColors.primaryVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
