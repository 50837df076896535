/*
 * Draws the inside of a copy-link button: a 16 dp copy icon, a 4 dp gap and a 12 sp label. It is a
 * RowScope extension, so it is called from inside a Row's content.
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

object CopyLinkButtonContent {

    @Composable
    fun RowScope.Content() {
        // Read once so the icon and the label always share the same tint.
        val color = AppColors.primaryVariant
        Icon(Icons.Default.ContentCopy, "复制", Modifier.size(16.dp), tint = color)
        Spacer(Modifier.width(4.dp))
        Text("复制链接", color = color, fontSize = 12.sp)
    }
}
