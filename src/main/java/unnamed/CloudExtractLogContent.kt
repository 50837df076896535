/*
 * Renders a log panel: a header row with a clear button, then a bordered box that lists logState's
 * messages in monospace. The list is read from logState.value on each recomposition, so new
 * messages redraw it. A keyed effect scrolls the box to its end whenever the message count
 * changes. The clear button passes its click to OtaActionLambda with the model and 4.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.CloudExtractLogContent(
    model: ExtractViewModel,
    logState: State<CloudExtractUiState>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.padding(12.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("日志", fontWeight = FontWeight.Bold, color = AppColors.primaryVariant, fontSize = 14.sp)
            TextButton(onClick = OtaActionLambda(model, 4)) {
                Text("清空日志", color = AppColors.primaryVariant, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(4.dp))
        val scrollState = rememberScrollState()
        // Keyed on the list size, so the effect restarts and scrolls to the bottom each time a
        // message is added or the list is cleared; replacing messages without changing the count
        // does not scroll.
        LaunchedEffect(logState.value.logMessages.size) {
            scrollState.animateScrollTo(scrollState.maxValue)
        }
        // The box grows with its content up to 200dp, and past that the inner Column scrolls,
        // which is what gives scrollState a nonzero maxValue.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 200.dp)
                .background(AppColors.tertiary.copy(alpha = 0.8f), RoundedCornerShape(8.dp))
                .border(1.dp, AppColors.border, RoundedCornerShape(8.dp))
                .padding(8.dp)
        ) {
            Column(
                modifier = Modifier
                    .verticalScroll(scrollState)
            ) {
                logState.value.logMessages.forEach { msg ->
                    Text(
                        text = msg,
                        color = when {
                            // The branches are tried in order and the first match wins: "警告 50%"
                            // takes highlight even though it contains "%", "完成 100%" takes info,
                            // and a message that matches none falls to warning.
                            msg.startsWith("错误") || msg.startsWith("警告") -> AppColors.highlight
                            msg.contains("完成") -> AppColors.info
                            msg.contains("%") -> AppColors.primaryVariant
                            else -> AppColors.warning
                        },
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.padding(vertical = 1.dp)
                    )
                }
            }
        }
    }
}
