/*
 * Lays out the body of one link card inside the card LinkCardList builds: the link text at 11sp, a
 * 6dp gap, then a copy button aligned right. Each click fetches the clipboard service from the
 * given context again, stores the link as plain text and shows a short toast.
 */
package unnamed

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows one C16 download link above a button that copies the full link to the clipboard.
 */
class LinkCardContent(private val link: String, private val context: android.content.Context) {
    /**
     * A ColumnScope extension, so it has to be called from a column scope such as Card's content;
     * that outer scope is not otherwise used here.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top) {
            // Long links are cut to three lines with an ellipsis, but the copy button still
            // copies the whole link.
            Text(link, color = AppColors.error, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 3)
            Spacer(modifier = Modifier.height(6.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // If the clipboard service is missing, the cast gives null and nothing is copied,
                // but the toast still shows.
                TextButton(onClick = {
                    val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager
                    clipboard?.setPrimaryClip(android.content.ClipData.newPlainText("version", link))
                    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
                }, content = ScreenLambdas.copyButtonLabel)
            }
        }
    }
}
