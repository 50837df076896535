/*
 * Draws the label of a per-part download button: an icon, then a short text, both tinted
 * AppColors.primaryVariant so they match. It is an object with a RowScope operator invoke, so
 * callers enter it with with(PartDownloadButtonContent) { invoke() }, as
 * DownloadButtonContent.linkActionLabel does.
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
 * 下载按钮文字内容
 */
object PartDownloadButtonContent {
    /**
     * Extends RowScope, so it is meant to be the content of a Row or Button. It lays out a 14dp
     * icon, a 2dp gap, then the label.
     */
    @Composable
    operator fun RowScope.invoke() {
        // The content description is the same text as the label, so a screen reader announces the
        // icon the same way.
        Icon(
            imageVector = Icons.Default.Download,
            contentDescription = "下载",
            modifier = Modifier.size(14.dp),
            tint = AppColors.primaryVariant
        )
        Spacer(modifier = Modifier.width(2.dp))
        Text(
            text = "下载",
            color = AppColors.primaryVariant,
            fontSize = 11.sp
        )
    }
}
