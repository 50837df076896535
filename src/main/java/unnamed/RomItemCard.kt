/*
 * Builds one search-result card and its supporting pieces: badges, button labels, the clipboard
 * copy, and two action classes. The action classes are plain () -> Unit objects that capture the
 * item and view model. romItemCard keeps only the expanded flag; everything else arrives as values
 * and callbacks.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.lansarex.romtool.data.model.RomItem
import kotlinx.coroutines.launch

/**
 * One result card. C16 entries show the fetch/copy buttons for their direct link; other entries
 * copy or download their own link, and list further part links when they have any.
 */
@Composable
fun romItemCard(
    item: RomItem,
    onCopy: () -> Unit,
    onDownload: () -> Unit,
    onCopyPart: (String) -> Unit,
    onDownloadPart: (String) -> Unit,
    isC16: Boolean,
    c16Link: String?,
    isFetching: Boolean,
    onFetch: (() -> Unit)?
) {
    // Keyed on item, so the flag resets to collapsed when the card is given a different RomItem,
    // and keeps its value across other recompositions.
    val expandedState = remember(item) { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = AppColors.surface)
    ) {
        // expandable is false when extraUrls is empty, so the part list cannot open. When onFetch
        // is null, the primary click does nothing.
        RomItemCardContent(
            item = item,
            expandable = item.extraUrls.isNotEmpty(),
            showLinkButtons = isC16,
            onPrimaryClick = { onFetch?.invoke() },
            isBusy = isFetching,
            linkUrl = c16Link,
            onSecondaryClick = onCopy,
            expandedState = expandedState,
            onDownloadClick = onDownload,
            // The card's own link counts as the first.
            urlCount = item.extraUrls.size + 1,
            onLinkAction = onDownloadPart,
            onCopyAction = onCopyPart
        )
    }
}

@Composable
fun brandBadge(brand: String) {
    Text(
        brand,
        color = AppColors.primaryVariant,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.background(AppColors.overlay, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

@Composable
fun flashTypeBadge(flashType: String) {
    // Fastboot packages ("线刷包") stand out from recovery packages.
    val color = if (flashType == "线刷包") AppColors.warning else AppColors.success
    // The background reuses the text colour at 15% alpha, so the tag tint always matches its text.
    Text(
        flashType,
        color = color,
        fontSize = 10.sp,
        modifier = Modifier.background(color.copy(alpha = 0.15f), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/** The button labels of a result card. */
object DownloadButtonContent {
    /**
     * The labels are stored as composable RowScope lambdas so they can be passed straight as
     * button content. downloadLabel and linkActionLabel use with() to reach their objects'
     * RowScope invoke.
     */
    val secondaryLabel: @Composable RowScope.() -> Unit = { CopyLinkContent() }
    val downloadLabel: @Composable RowScope.() -> Unit = { with(DownloadChipContent) { invoke() } }
    val linkActionLabel: @Composable RowScope.() -> Unit = { with(PartDownloadButtonContent) { invoke() } }
    val copyActionLabel: @Composable RowScope.() -> Unit = CopyButtonContent
}

/**
 * Replaces the system clipboard's primary clip, with the clip labelled "link", so each copy
 * overwrites the previous one.
 */
fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("link", text))
}

/**
 * The card's copy button: a C16 card copies the direct link fetched for it, any other card its
 * own link, resolving a "__link__:" value first.
 */
internal class CopyLinkAction(
    private val isC16: Boolean,
    private val c16Link: String?,
    private val context: Context,
    private val viewModel: RomSearchViewModel,
    private val item: RomItem
) : () -> Unit {
    /**
     * On a C16 card whose link has not been fetched yet, a click does nothing and shows no toast.
     */
    override fun invoke() {
        if (isC16) {
            if (c16Link != null) {
                copyToClipboard(context, c16Link)
                Toast.makeText(context, "链接已复制", Toast.LENGTH_SHORT).show()
            }
        } else {
            // For other cards, the copy is left to openLink and the LinkCopyCallback passed to it;
            // this method writes nothing to the clipboard itself.
            viewModel.openLink(item.source, item.downloadUrl, LinkCopyCallback(context, 0))
        }
    }
}

/**
 * Mode 0 downloads the item; any other mode fetches a C16 item's direct link, marking the item as
 * fetching until FetchDirectLinkCoroutine clears it.
 */
internal class ActionRunner(
    private val viewModel: RomSearchViewModel,
    private val item: RomItem,
    private val mode: Int
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> viewModel.parseLink(item)
            else -> {
                // c16FetchingKey is set before the coroutine is launched, so the fetching mark is
                // already in the state when the next frame is drawn.
                viewModel.uiState.value = viewModel.uiState.value.copy(c16FetchingKey = item.version)
                // Launched in viewModelScope, so the fetch is tied to the view model's lifetime
                // and not to the composable that was clicked.
                viewModel.viewModelScope.launch { FetchDirectLinkCoroutine(viewModel, item.version).run() }
            }
        }
    }
}
