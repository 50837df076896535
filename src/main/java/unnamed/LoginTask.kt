/*
 * Runs one login attempt, using either the authorization code or the username and password, and
 * writes its progress into the shared state holders. Verification runs on the IO dispatcher. A
 * result whose first value is 0 counts as a failure, and its second value becomes the error text.
 * isLoading is cleared only on failure.
 */
package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 登录验证任务协程
 */
suspend fun LoginTask(
    usePassword: Boolean,
    onLoginSuccess: () -> Unit,
    statusText: MutableState<String?>,
    username: MutableState<String>,
    password: MutableState<String>,
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    totpCode: MutableState<String>
) {
    if (!usePassword) {
        statusText.value = "正在验证授权码..."

        val result = withContext(Dispatchers.IO) {
            verifyAuthCode(totpCode, username)
        }

        if (result.first == 0) {
            isLoading.value = false
            statusText.value = null
            errorText.value = result.second
            // Only the code is cleared after a failed check; a failed password login keeps both
            // fields.
            totpCode.value = ""
        } else {
            statusText.value = "验证成功！"
            DeviceAuth.reportLogin(
                reason = "totp_login"
            )
            // The 400ms pause keeps the success text on screen before onLoginSuccess runs.
            delay(400)
            onLoginSuccess()
        }
    } else {
        statusText.value = "正在验证账号..."

        val result = withContext(Dispatchers.IO) {
            verifyAccount(username, password)
        }

        if (result.first == 0) {
            isLoading.value = false
            statusText.value = null
            errorText.value = result.second
        } else {
            statusText.value = "登录成功！"
            DeviceAuth.reportLogin(
                username = username.value
            )
            delay(400)
            onLoginSuccess()
        }
    }
}
