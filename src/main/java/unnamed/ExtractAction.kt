package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps validateAndLogin as a () -> Unit so it can be passed as a click handler.
 */
class ExtractAction(
    private val scope: CoroutineScope,
    private val progressState: MutableState<Any?>,
    private val urlState: MutableState<Any?>,
    private val selectionState: MutableState<Any?>,
    private val errorState: MutableState<Any?>,
    private val listState: MutableState<Any?>,
    private val flagState: MutableState<Any?>,
    private val onFinished: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Forwards every held state and callback unchanged.
        validateAndLogin(scope, progressState, urlState, selectionState, errorState, listState, flagState, onFinished)
    }
}
