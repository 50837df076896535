/*
 * Acts on a resolved link for one RomItem according to kind. Kind 0 opens the link with a
 * LinkCopyCallback. Kind 1 shows a toast for an empty link, and otherwise parses a copy of the
 * item with the link as its download URL. Any other kind opens the link and chains back into this
 * class with kind 1.
 */
package unnamed

import android.content.Context
import android.widget.Toast
import com.lansarex.romtool.data.model.RomItem

class RomLinkCallback(
    private val owner: RomSearchViewModel,
    private val item: RomItem,
    private val context: Context,
    private val kind: Int
) : (String) -> Unit {

    override fun invoke(link: String) {
        when (kind) {
            0 -> {
                owner.openLink(item.source, link, LinkCopyCallback(context, 1))
            }
            1 -> {
                if (link.isNullOrEmpty()) {
                    Toast.makeText(context, "链接解析失败", Toast.LENGTH_SHORT).show()
                    return
                }
                owner.parseLink(item.copy(downloadUrl = link))
            }
            else -> {
                owner.openLink(item.source, link, RomLinkCallback(owner, item, context, 1))
            }
        }
    }
}
