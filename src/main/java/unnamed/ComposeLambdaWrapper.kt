/*
 * Shows brandBadge with the label for tag 0, and flashTypeBadge for any other tag.
 */
package unnamed

import androidx.compose.runtime.Composable

// 按 tag 选择要显示的标签。
@Composable
fun ComposeLambdaWrapper(tag: Int, label: String) {
    if (tag == 0) {
        brandBadge(label)
    } else {
        flashTypeBadge(label)
    }
}
