/*
 * Holds the login screen's state holders, its coroutine scope and its success callback, and passes
 * them in the same order to validateAndLogin on each invocation. It keeps the MutableState objects
 * rather than their values, so every click sees the current account, password and code.
 */
package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps validateAndLogin as a () -> Unit so it can be passed as a click handler.
 */
class LoginButtonAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val loginResult: MutableState<String?>,
    private val account: MutableState<String>,
    private val password: MutableState<String>,
    private val authCode: MutableState<String>,
    private val onLoginSuccess: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Forwards every held state and callback unchanged.
        validateAndLogin(scope, loading, errorMessage, loginResult, account, password, authCode, onLoginSuccess)
    }
}
