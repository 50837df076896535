/*
 * Draws the summary shown once an extraction has finished: a check-icon header, the output
 * directory in monospace, then one icon-and-name row for each output file. It reads both values
 * from the Compose State passed in, inside the composable, so the block redraws when outputDir or
 * outputFiles changes. Content is an extension on ColumnScope, so it can only be called from
 * inside another Column's content, where it nests its own padded Column.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 提取结果列
 */
class ExtractResultColumn(
    private val state: State<CloudExtractUiState>
) {

    @Composable
    fun ColumnScope.Content() {
        // The 12dp padding wraps the whole summary, so the header, directory line and file rows
        // share one inset.
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description because the text beside it already says what
                // it means, so screen readers skip it.
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = null,
                    tint = AppColors.info,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    "提取完成",
                    color = AppColors.info,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // These spacers keep the header, the directory line and the file list apart.
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                "输出目录: ${state.value.outputDir}",
                color = AppColors.warning,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
            Spacer(modifier = Modifier.height(4.dp))
            // 列出所有输出文件
            for (file in state.value.outputFiles) {
                // Each file gets its own row with 2dp of vertical padding. An empty outputFiles
                // list leaves only the header and the directory line.
                Row(
                    modifier = Modifier.padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The file icon is decorative only, since the file name follows it in the row.
                    Icon(
                        Icons.Default.InsertDriveFile,
                        contentDescription = null,
                        tint = AppColors.primaryVariant,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        file,
                        color = AppColors.error,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}
