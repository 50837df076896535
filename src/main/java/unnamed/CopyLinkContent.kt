/*
 * Draws a 16 dp copy icon and a 12 sp label inside the caller's row, with both tinted in the app's
 * warning color.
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
fun RowScope.CopyLinkContent() {
    Icon(
        Icons.Default.ContentCopy,
        contentDescription = "\u590D\u5236",
        modifier = Modifier.size(16.dp),
        tint = AppColors.warning
    )
    // A fixed 4 dp gap keeps the icon apart from the label, independent of how the enclosing row
    // arranges its children.
    Spacer(modifier = Modifier.width(4.dp))
    Text("\u590D\u5236\u94FE\u63A5", color = AppColors.warning, fontSize = 12.sp)
}
