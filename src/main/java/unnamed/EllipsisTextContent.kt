/*
 * Shows the given text on one line at 11 sp, ending it with an ellipsis when it does not fit.
 */
package unnamed

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
fun EllipsisTextContent(text: String) {
    Text(
        text = text,
        fontSize = 11.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
