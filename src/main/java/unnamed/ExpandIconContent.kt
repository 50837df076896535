/*
 * Draws the trailing part of an expandable row: a chevron that points up while expanded and down
 * while collapsed, then a count label, such as "3个链接" for a linkCount of 3. It reads expanded but
 * never writes it, so the toggle must happen elsewhere, and that change recomposes the icon.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.ExpandIconContent(linkCount: Int, expanded: MutableState<Boolean>) {
    val icon = if (expanded.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore
    Icon(icon, contentDescription = "展开", modifier = Modifier.size(16.dp), tint = AppColors.primary)
    Spacer(modifier = Modifier.width(2.dp))
    Text("${linkCount}个链接", color = AppColors.primary, fontSize = 12.sp)
}
