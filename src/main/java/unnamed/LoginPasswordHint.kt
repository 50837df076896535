/*
 * Supplies the password field's placeholder text; the operator invoke lets callers write
 * LoginPasswordHint() as if it were a composable function.
 */
package unnamed

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Hint text for the password field, drawn as white at 35% opacity.
 */
object LoginPasswordHint {
    @Composable
    operator fun invoke() {
        Text(
            text = "请输入密码",
            color = Color.White.copy(alpha = 0.35f),
            fontSize = 13.sp,
        )
    }
}
