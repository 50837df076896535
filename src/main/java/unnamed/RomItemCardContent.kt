/*
 * Lays out one ROM entry as a card: a header row with brand badge, device name and optional
 * flash-type badge, then the version, then an optional row of codename, region and size. Below
 * that come an action row and an optional list of extra URLs. The function holds no state of its
 * own. The caller owns expandedState and supplies every click callback, and the card only reads
 * item fields and flips expandedState.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lansarex.romtool.data.model.RomItem

@Composable
fun RomItemCardContent(
    item: RomItem,
    expandable: Boolean,
    showLinkButtons: Boolean,
    onPrimaryClick: () -> Unit,
    isBusy: Boolean,
    linkUrl: String?,
    onSecondaryClick: () -> Unit,
    expandedState: MutableState<Boolean>,
    onDownloadClick: () -> Unit,
    urlCount: Int,
    onLinkAction: (String) -> Unit,
    onCopyAction: (String) -> Unit
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            brandBadge(item.brand)
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the device name all width left in the row, so the flash-type badge
            // stays pinned at the right end and a long name is cut to one line with an ellipsis
            // instead of pushing the badge out.
            Text(item.device, color = AppColors.error, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (item.flashType.isNotEmpty()) flashTypeBadge(item.flashType)
        }
        Spacer(Modifier.height(4.dp))
        Text(item.version, color = AppColors.info, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // When codename, region and size are all empty, this skips both the row and its 2dp
        // spacer, so the card leaves no gap.
        if (item.codename.isNotEmpty() || item.size.isNotEmpty() || item.region.isNotEmpty()) {
            Spacer(Modifier.height(2.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                if (item.codename.isNotEmpty()) { Text(item.codename, color = AppColors.primaryVariant, fontSize = 11.sp); Spacer(Modifier.width(8.dp)) }
                if (item.region.isNotEmpty()) { Text(item.region, color = AppColors.muted, fontSize = 11.sp); Spacer(Modifier.width(8.dp)) }
                if (item.size.isNotEmpty()) { Text(item.size, color = AppColors.muted, fontSize = 11.sp) }
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            if (showLinkButtons) {
                // linkUrl gates both buttons. With isBusy false and linkUrl null, fetch is enabled
                // and copy is disabled. Once linkUrl is set, fetch turns off and copy turns on.
                // While isBusy is true, both stay off until a link arrives.
                TextButton(onClick = { onPrimaryClick() }, enabled = !isBusy && linkUrl == null, contentPadding = PaddingValues(horizontal = 8.dp)) { FetchLinkButtonContent(isBusy, linkUrl).run { Content() } }
                TextButton(onClick = onSecondaryClick, enabled = linkUrl != null, contentPadding = PaddingValues(horizontal = 8.dp)) { CopyLinkIcon(linkUrl) }
            } else {
                // The expandable parameter decides whether a toggle exists at all. expandedState
                // holds whether the list is currently open.
                if (expandable) { TextButton(onClick = { expandedState.value = !expandedState.value }, contentPadding = PaddingValues(horizontal = 8.dp)) { ExpandIconContent(urlCount, expandedState) } }
                // Both branches pass the same onSecondaryClick, so that one callback serves as the
                // copy action in link mode and as this button's action otherwise.
                TextButton(onClick = onSecondaryClick, contentPadding = PaddingValues(horizontal = 8.dp), content = DownloadButtonContent.secondaryLabel)
                // The download button appears only when downloadUrl is non-empty.
                if (item.downloadUrl.isNotEmpty()) { Button(onClick = onDownloadClick, shape = RoundedCornerShape(6.dp), colors = ButtonDefaults.buttonColors(containerColor = AppColors.primaryVariant), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp), content = DownloadButtonContent.downloadLabel) }
            }
        }
        // The list shows only when both flags are true, so a stale open state shows nothing while
        // expandable is false.
        if (expandable && expandedState.value) {
            Spacer(Modifier.height(4.dp))
            // Labels start at index + 2, so the first extra URL reads 链接2. The urlCount shown on
            // the toggle is not checked against the size of extraUrls here.
            item.extraUrls.forEachIndexed { index, url ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("链接${index + 2}", color = AppColors.muted, fontSize = 11.sp, modifier = Modifier.width(40.dp))
                    // A URL starting with the __link__: prefix shows the fixed label ROM链接. Any
                    // other URL is trimmed and cut to 40 characters, so a 60-character URL shows
                    // its first 40. The callbacks below still receive the full, untrimmed url.
                    Text(if (url.startsWith("__link__:")) "ROM链接" else url.trim().take(40), color = AppColors.info, fontSize = 11.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    TextButton(onClick = { onLinkAction(url) }, contentPadding = PaddingValues(horizontal = 6.dp), content = DownloadButtonContent.linkActionLabel)
                    TextButton(onClick = { onCopyAction(url) }, contentPadding = PaddingValues(horizontal = 6.dp), content = DownloadButtonContent.copyActionLabel)
                }
            }
        }
    }
}
