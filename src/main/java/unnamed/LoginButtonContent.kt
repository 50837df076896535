/*
 * Draws the inside of a login button row. While loading is true it shows a small white spinner, an
 * 8dp gap and a bold 14sp label. Otherwise it shows one bold 15sp label.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class LoginButtonContent(private val loading: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        // Reading loading.value during composition makes this content recompose whenever the flag
        // changes.
        if (loading.value) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = androidx.compose.ui.graphics.Color.White, strokeWidth = 2.dp)
            Spacer(modifier = Modifier.width(8.dp))
            Text("验证中...", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        } else { Text("登 录", fontSize = 15.sp, fontWeight = FontWeight.Bold) }
    }
}
