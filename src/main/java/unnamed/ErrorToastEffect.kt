/*
 * Shows a pending error message as a long toast, then sets errorMessage to null in the view
 * model's state through copy, which keeps the other fields. Nothing happens when no error is set.
 */
package unnamed

import android.widget.Toast
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

class ErrorToastEffect(private val uiState: State<CloudExtractUiState>, private val context: android.content.Context, private val viewModel: ExtractViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val err = uiState.value.errorMessage
        if (err != null) { Toast.makeText(context, err, Toast.LENGTH_LONG).show(); viewModel.uiState.value = viewModel.uiState.value.copy(errorMessage = null) }
    }
}
