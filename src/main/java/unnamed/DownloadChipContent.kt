/*
 * Draws a small download icon followed by a short text label, laid out inside the caller's row.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The label of a result card's download button, used as DownloadButtonContent.downloadLabel.
 */
object DownloadChipContent {
    /**
     * Declared as a RowScope extension, so it can only be invoked from a Row-based content slot,
     * such as a button's.
     */
    @Composable
    operator fun RowScope.invoke() {
        Icon(
            Icons.Default.Download,
            contentDescription = "下载",
            modifier = Modifier.size(16.dp)
        )
        // Keeps a fixed 4dp gap between the 16dp icon and the label.
        Spacer(modifier = Modifier.width(4.dp))
        Text("下载", fontSize = 12.sp)
    }
}
