/*
 * Defines the shared inner content for a copy button: a 14dp copy icon, a 2dp gap and an 11sp
 * label, with icon and label both tinted AppColors.warning.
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

/**
 * As a RowScope extension lambda it places its three children side by side inside whatever
 * Row-based button receives it.
 */
internal val CopyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.ContentCopy,
        contentDescription = "复制",
        modifier = Modifier.size(14.dp),
        tint = AppColors.warning,
    )
    Spacer(modifier = Modifier.width(2.dp))
    Text(text = "复制", color = AppColors.warning, fontSize = 11.sp)
}
