/*
 * Draws a copy icon and a "复制链接" label next to each other in a row, tinting both with warning when
 * copyText is non-null and with muted when it is null.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.CopyLinkIcon(copyText: String?) {
    Icon(
        imageVector = Icons.Default.ContentCopy,
        contentDescription = "复制",
        modifier = Modifier.size(16.dp),
        tint = if (copyText != null) AppColors.warning else AppColors.muted
    )
    Spacer(Modifier.width(4.dp))
    // copyText is only checked for null, so its content never shows; the two colour checks must
    // stay in step to keep the icon and label matching.
    Text(
        "复制链接",
        color = if (copyText != null) AppColors.warning else AppColors.muted,
        fontSize = 12.sp
    )
}
