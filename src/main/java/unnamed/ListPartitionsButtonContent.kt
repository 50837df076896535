/*
 * Draws the inside of the list-partitions button from the cloud-extract state: an optional white
 * spinner, a list icon, then a bold label. uiState.value is read during composition, so each state
 * change that flips isListingPartitions recomposes this content and adds or removes the spinner.
 */
package unnamed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content for the partition-list button. It is a RowScope extension, so it must be called inside a
 * Row.
 */
@Composable
fun RowScope.ListPartitionsButtonContent(
    uiState: State<CloudExtractUiState>
) {
    // The spinner and spacer show only while partitions are being listed, shifting the icon and
    // label right by 24dp (16 + 8).
    if (uiState.value.isListingPartitions) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(8.dp))
    }
    // No content description, so accessibility services announce only the label text.
    Icon(Icons.Filled.List, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text("列出分区", fontSize = 13.sp, fontWeight = FontWeight.Bold)
}
