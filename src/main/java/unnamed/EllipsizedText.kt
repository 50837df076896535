/*
 * Shows a single line of 13 sp text in the error color, cutting off any overflow with an ellipsis.
 */
package unnamed

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

class EllipsizedText(private val text: String) {
    @Composable
    operator fun invoke() {
        Text(text, color = AppColors.error, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
