package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.RomSearchItemContent(uiState: State<RomSearchUiState>) {
    // Reading uiState.value inside this item means only this text recomposes when statusMessage
    // changes. It is centered across the full width with 60dp above and below.
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 60.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = uiState.value.statusMessage,
            color = AppColors.warning,
            fontSize = 14.sp,
        )
    }
}
