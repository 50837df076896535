/*
 * Reports the result of resolving a link: for any mode value, a null or empty link shows a short
 * failure toast, and any other link is passed to copyToClipboard and then confirmed with a short
 * toast.
 */
package unnamed

import android.content.Context
import android.widget.Toast

class LinkCopyCallback(private val context: Context, private val mode: Int) : (String?) -> Unit {
    override fun invoke(link: String?) {
        when (mode) {
            0 -> {
                // Null and the empty string count as the same failure, so nothing is copied for
                // either of them.
                if (link == null || link.isEmpty()) {
                    Toast.makeText(context, "链接解析失败", Toast.LENGTH_SHORT).show()
                } else {
                    // The confirmation toast is shown only after copyToClipboard returns, so if
                    // the copy throws, no toast is shown.
                    copyToClipboard(context, link)
                    Toast.makeText(context, "链接已复制", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                if (link == null || link.isEmpty()) {
                    Toast.makeText(context, "链接解析失败", Toast.LENGTH_SHORT).show()
                } else {
                    copyToClipboard(context, link)
                    Toast.makeText(context, "链接已复制", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
