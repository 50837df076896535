/*
 * Shows a dim placeholder hint asking for a six-digit authorization code, as white text at 35%
 * alpha.
 */
package unnamed

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun LoginAuthCodeHint() {
    Text(
        "请输入6位授权码",
        color = Color.White.copy(alpha = 0.35f),
        fontSize = 14.sp
    )
}
