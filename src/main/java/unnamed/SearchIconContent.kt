/*
 * Draws the filled search icon tinted with the primary variant color, described to accessibility
 * services as "搜索" (search).
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object SearchIconContent {
    @Composable
    operator fun invoke() {
        Icon(Icons.Filled.Search, contentDescription = "搜索", tint = AppColors.primaryVariant)
    }
}
