/*
 * Provides two small composables: an icon button whose click action and icon both come from the
 * same visibility state, and a small-font text label for a dropdown selector.
 */
package unnamed

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.lansarex.romtool.ToggleStateAction

/** 登录页切换可见状态的图标按钮 */
@Composable
fun VisibilityToggleButton(visible: MutableState<Boolean>) {
    // Keying remember on visible keeps one click action per state object and rebuilds it only when
    // a different state is passed.
    IconButton(onClick = remember(visible) { ToggleStateAction(visible, 1) }) {
        PasswordVisibilityIconLambda(visible)()
    }
}

/** 下拉选择框的标签文字 */
@Composable
private fun DropdownSelectorLabel(label: String) {
    Text(label, fontSize = 11.sp)
}
