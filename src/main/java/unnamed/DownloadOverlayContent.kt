/*
 * Renders a download overlay card for one file: a title, the file name (shortened if long), a
 * large percentage with a matching progress bar, a row of byte counts and speed, and a full-width
 * button. Everything is built from the fileName and progress arguments on each recomposition, and
 * no state is kept here. A null progress is treated as a connection still being set up, so 0% and
 * a placeholder line replace the transfer details. The button only forwards taps to onClick.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DownloadOverlayContent(fileName: String, progress: DownloadProgress?, onClick: () -> Unit) {
    Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("下载任务", color = AppColors.primaryVariant, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // Long names keep their first 20 and last 15 characters
        val displayName = if (fileName.length > 40) fileName.take(20) + "..." + fileName.substring(fileName.length - minOf(15, fileName.length)) else fileName
        Text(displayName, color = AppColors.warning, fontSize = 13.sp, maxLines = 2)
        Spacer(Modifier.height(16.dp))
        // Null progress falls back to 0, so the text reads 0% and the bar is empty.
        val pct = progress?.percentage ?: 0
        Text("$pct%", color = AppColors.error, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(8.dp))
        // The bar takes a fraction, so a percentage of 45 becomes 0.45.
        LinearProgressIndicator(progress = pct / 100f, modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)), color = AppColors.primaryVariant, trackColor = AppColors.overlay)
        Spacer(Modifier.height(8.dp))
        // SpaceBetween puts the byte counts at the left and the speed at the right, while the
        // single placeholder shown for null progress sits at the start.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            if (progress != null) {
                Text("${formatBytes(progress.downloadedBytes)} / ${formatBytes(progress.totalBytes)}", color = AppColors.warning, fontSize = 12.sp)
                val speedDisplay = "${formatBytes(progress.speedBytesPerSecond.toLong())}/s"
                // An empty eta string drops the whole suffix, leaving no dangling
                // separator.
                val etaDisplay = if (progress.eta.isNotEmpty()) " | ETA ${progress.eta}" else ""
                Text("$speedDisplay$etaDisplay", color = AppColors.primaryVariant, fontSize = 12.sp)
            } else Text("连接中...", color = AppColors.warning, fontSize = 12.sp)
        }
        Spacer(Modifier.height(16.dp))
        Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3A3F65))) {
            // The label stays the same at any percentage, and only onClick reacts to taps.
            Text("[下载中]", color = AppColors.primaryVariant, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
