/*
 * Input change handler that stores the new text and clears the error state.
 */
package unnamed

import androidx.compose.runtime.MutableState

class TextStateUpdater(private val textState: MutableState<String>, private val errorState: MutableState<String?>) : Function1<String, Unit> {
    override operator fun invoke(value: String) { textState.value = value; errorState.value = null }
}
