/*
 * Draws the inside of a fetch-link button from two constructor values. While loading is true, a 14
 * dp spinner takes the place of the link icon. Once linkUrl is non-null, the icon and the label
 * switch to the muted color and the label changes to its fetched text.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ═════════════════════════════════════════════════
// 获取链接按钮内容
// ═════════════════════════════════════════════════

class FetchLinkButtonContent(val loading: Boolean, val linkUrl: String?) {

    @Composable
    fun RowScope.Content() {
        // loading is checked before linkUrl, so the spinner shows even when a link is already
        // present. The label beside it still follows linkUrl alone.
        if (loading) {
            CircularProgressIndicator(Modifier.size(14.dp), color = AppColors.primaryVariant, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Default.Link, "获取", Modifier.size(16.dp),
                tint = if (linkUrl != null) AppColors.muted else AppColors.primaryVariant)
        }
        Spacer(Modifier.width(4.dp))
        Text(
            text = if (linkUrl != null) "已获取" else "获取链接",
            color = if (linkUrl != null) AppColors.muted else AppColors.primaryVariant,
            fontSize = 12.sp
        )
    }
}
