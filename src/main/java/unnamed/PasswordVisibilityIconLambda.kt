/*
 * Draws an 18dp, faintly white eye icon whose look depends on a boolean held in a MutableState.
 * While the value is false it shows the open eye, and while it is true it shows the crossed-out
 * eye. Reading the state inside the composable makes the icon redraw whenever the value changes.
 */
package unnamed

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class PasswordVisibilityIconLambda(
    val visibilityState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val visible = visibilityState.value
        Icon(
            imageVector = if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White.copy(alpha = 0.4f),
        )
    }
}
