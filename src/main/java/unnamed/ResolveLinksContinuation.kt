@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * RomListFetcher.resolveLinks 的续体；state 保存状态机标签。
 */
class ResolveLinksContinuation(
    val fetcher: RomListFetcher,
    completion: Continuation<*>?
) : ContinuationImpl(completion as Continuation<Any?>?) {

    var savedFetcher: RomListFetcher? = null

    var savedText: String? = null

    var savedResults: Collection<*>? = null

    var savedIterator: Iterator<*>? = null

    var savedTarget: Collection<*>? = null

    var state: Int = 0

    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The top bit marks a resumption, so resolveLinks continues from state and the saved
        // fields rather than starting anew; its arguments are null here.
        state = state or Int.MIN_VALUE
        return fetcher.resolveLinks(null, null, this)
    }
}
