/*
 * Wraps each link of a lazy list in a small rounded card coloured with AppColors.border.
 * ListItemContent turns a link list and a context into the item lambda that the lazy list calls
 * with an index.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

class LinkCardList(private val items: List<String>, private val context: android.content.Context) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The index must be within items; an index out of range throws IndexOutOfBoundsException.
        val link = items[index]
        Card(shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = AppColors.border)) {
            // A new LinkCardContent is built on each composition and holds no state between
            // them.
            LinkCardContent(link, context).run { Content() }
        }
    }
}

/** The item content of the C16 link list: one [LinkCardList] card per link. */
internal fun ListItemContent(items: List<String>, context: android.content.Context): @Composable LazyItemScope.(Int) -> Unit =
    { index -> LinkCardList(items, context).run { Item(index) } }
