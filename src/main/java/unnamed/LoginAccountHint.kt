/*
 * Fixed hint text for the account field; the alpha only dims the white, and the rest of the
 * styling comes from the surrounding text style.
 */
package unnamed

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Account prompt hint drawn in 35% white.
 */
@Composable
fun LoginAccountHint() {
    Text(
        text = "请输入账号",
        color = Color.White.copy(alpha = 0.35f),
        fontSize = 13.sp
    )
}
