/*
 * Adapts a login form's keyboard action into a plain function value. Pressing the IME action runs
 * validateAndLogin with the captured coroutine scope, form states and success callback.
 */
package unnamed

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class KeyboardSubmitAction(
    private val coroutineScope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val loginError: MutableState<String?>,
    private val loginResult: MutableState<String?>,
    private val usernameText: MutableState<String>,
    private val passwordText: MutableState<String>,
    private val authCode: MutableState<String>,
    private val onLoginSuccess: () -> Unit,
    val variant: Int
) : Function1<KeyboardActionScope, Unit> {
    override fun invoke(scope: KeyboardActionScope) {
        // The MutableState holders themselves are passed, not their current values, so the callee
        // can read the latest username, password and code and write the loading, error and result
        // states.
        validateAndLogin(
            coroutineScope,
            isLoading,
            loginError,
            loginResult,
            usernameText,
            passwordText,
            authCode,
            onLoginSuccess
        )
    }
}
