/*
 * Builds a login screen whose state lives in remembered MutableState holders. LoginScreen creates
 * these holders and passes them by reference to LoginFormContent and validateAndLogin.
 * validateAndLogin clears old messages and rejects input that has neither a full account/password
 * pair nor an auth code. It then sets loading and launches LoginTask in the screen's coroutine
 * scope. InputFieldColors supplies the shared outlined-field color scheme.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 登录界面
 */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    // Each holder is remembered, so its value survives recomposition. The holders themselves are
    // passed down, which lets the called functions write back into them.
    val account = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    val authCode = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val loginResult = remember { mutableStateOf<String?>(null) }
    // This scope belongs to this composable, so any login launched through it is cancelled if
    // LoginScreen leaves the composition.
    val scope = rememberCoroutineScope()

    // ── 界面 ──────────────────────────────────────

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF0F0C29),
                        Color(0xFF302B63),
                        Color(0xFF24243E)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // 登录卡片
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFF1E1E32).copy(alpha = 0.95f)
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(
                modifier = Modifier.padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                LoginFormContent(account, errorMessage, password, authCode, loading, showPassword, scope, loginResult, onLoginSuccess)
            }
        }
    }
}

/**
 * 验证并登录
 */
fun validateAndLogin(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    loginResult: MutableState<String?>,
    account: MutableState<String>,
    password: MutableState<String>,
    authCode: MutableState<String>,
    onLoginSuccess: () -> Unit
) {
    // While a login is in flight, repeated calls return here and do nothing.
    if (loading.value) return

    // Messages from the previous attempt are cleared before validation runs.
    errorMessage.value = null
    loginResult.value = null

    // Both modes can be true at once; only the credential flag is passed on, so LoginTask decides
    // between them.
    val isCredentialLoginSelected = account.value.isNotBlank() && password.value.isNotBlank()
    // Whitespace counts as blank. For example, account "a" with password " " is not a credential
    // login.
    val isAuthCodeLoginSelected = authCode.value.isNotBlank()

    if (!isCredentialLoginSelected && !isAuthCodeLoginSelected) {
        // This is reached only when the auth code is blank. If both account and password are
        // blank, the user is asked for either credentials or a code. Otherwise exactly one of the
        // pair is filled, for example an account with an empty password.
        errorMessage.value = when {
            account.value.isBlank() && password.value.isBlank() ->
                "请输入账号密码或授权码"
            else ->
                "请同时输入账号和密码"
        }
        return
    }

    // loading is set synchronously before the launch, so a second call that arrives before the
    // coroutine starts is already stopped by the guard above.
    loading.value = true
    scope.launch {
        // Nothing in this function sets loading back to false; the launched call receives the
        // holder.
        LoginTask(isCredentialLoginSelected, onLoginSuccess, loginResult, account, password, loading, errorMessage, authCode)
    }
}

/**
 * 获取输入框颜色方案
 */
val InputFieldColors: TextFieldColors
    /**
     * A composable getter, so a new color scheme is built on each read, and it can only be read
     * from composable code.
     */
    @Composable
    get() = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        errorTextColor = Color.White,
        focusedContainerColor = Color.White.copy(alpha = 0.08f),
        unfocusedContainerColor = Color.White.copy(alpha = 0.05f),
        errorContainerColor = Color(0xFFDC2626).copy(alpha = 0.1f),
        cursorColor = Color(0xFF667EEA),
        focusedBorderColor = Color(0xFF667EEA),
        unfocusedBorderColor = Color.White.copy(alpha = 0.2f),
        errorBorderColor = Color(0xFFDC2626)
    )
