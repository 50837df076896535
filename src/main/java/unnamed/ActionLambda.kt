/*
 * Packs five unrelated one-argument callbacks into one function object: the integer type picks the
 * branch, and owner and arg hold the values that branch casts back. Type 0 handles a C16 version
 * pick by updating the view model's uiState and launching LoadLinkCoroutine for the chosen index.
 * Type 1 adds the current c16Links to a LazyListScope. Type 2 calls a stored two-argument lambda
 * with an index and the list element at that index. Type 3 removes a Runnable from a Handler, and
 * any other type unlocks a Mutex with arg as its owner.
 */
package unnamed

import android.content.Context
import android.os.Handler
import androidx.compose.foundation.lazy.LazyListScope
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

internal class ActionLambda(
    private val type: Int,
    private val owner: Any?,
    private val arg: Any?
) : (Any?) -> Any? {

    /**
     * Every cast throws ClassCastException if the constructor values don't suit the chosen type.
     */
    private fun dispatch(a0: Any?): Any? = when (type) {
        0 -> {
            val version = a0 as String
            val state = owner as RomSearchUiState
            val index = state.c16Versions.indexOf(version)
            // The chosen C16 version; one not in c16Versions is ignored.
            if (index >= 0) {
                val vm = arg as RomSearchViewModel
                // Links are emptied whenever the selection changes, and loading is started for
                // the new index.
                vm.uiState.value = vm.uiState.value.copy(
                    c16SelectedVersion = version,
                    c16SelectedIndex = index,
                    isC16Loading = true,
                    c16Links = emptyList()
                )
                vm.viewModelScope.launch(block = LoadLinkCoroutine(vm, index))
            }
            Unit
        }
        1 -> {
            val links = (owner as RomSearchUiState).c16Links
            val context = arg as Context
            val scope = a0 as LazyListScope
            scope.items(
                count = links.size,
                contentType = IndexedListGetter(links, 0),
                itemContent = ListItemContent(links, context)
            )
        }
        2 -> {
            // An index outside the list throws IndexOutOfBoundsException; for example, a0 = 2 with
            // a three-element list calls lambda(2, third element).
            val index = (a0 as Number).toInt()
            @Suppress("UNCHECKED_CAST")
            val lambda = owner as (Int, Any?) -> Any?
            val itemAtIndex = (arg as List<*>)[index]
            lambda(index, itemAtIndex)
        }
        3 -> {
            (owner as Handler).removeCallbacks(arg as Runnable)
            Unit
        }
        else -> {
            (owner as Mutex).unlock(arg)
            Unit
        }
    }

    override fun invoke(p1: Any?): Any? = dispatch(p1)
}
