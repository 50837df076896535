/*
 * Shows the supplied message as a long toast, then sets errorMessage to null on the owner's UI
 * state through copy, leaving every other field as it was.
 */
package unnamed

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

class LongToastEffect(private val context: Context, private val message: String, private val owner: RomSearchViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        owner.uiState.value = owner.uiState.value.copy(errorMessage = null)
    }
}
