package unnamed

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

class ShortToastEffect(private val context: Context, private val message: String, private val owner: RomSearchViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        // Clears only copiedMessage after the short toast and keeps every other field.
        owner.uiState.value = owner.uiState.value.copy(copiedMessage = null)
    }
}
