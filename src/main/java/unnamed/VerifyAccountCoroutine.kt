/*
 * Checks a username and password against the backend and returns a result code with a message. The
 * credentials are read from the Compose states and bundled with a timestamp. AuthSession encrypts
 * that bundle, and the result is posted with device details to AuthSession.baseUrl through the
 * shared HTTP client. A reported success overwrites the shared AuthSession token and username.
 * Every failure path, thrown exceptions included, returns 0 and leaves them untouched.
 */
package unnamed

import android.os.Build
import android.util.Base64
import androidx.compose.runtime.MutableState
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// 验证账号密码，返回 (1 成功 / 0 失败, 消息)
suspend fun verifyAccount(
    username: MutableState<String>,
    password: MutableState<String>
): Pair<Int, String> {
    val u = username.value
    val p = password.value
    // Blank input returns early without any network call.
    if (u.isBlank() || p.isBlank()) return 0 to "请输入账号和密码"
    return try {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val abi = Build.SUPPORTED_ABIS.firstOrNull()
        val deviceInfo = manufacturer + " " + model + " | Android " + Build.VERSION.RELEASE +
            " (API " + Build.VERSION.SDK_INT + ") " + (abi ?: "")
        val plainJson = JSONObject().apply {
            put("password", p)
            put("username", u)
            put("ts", System.currentTimeMillis())
        }
        // A null result stops here, before any request is built.
        val encryptedPassword = AuthSession.encryptPayload(plainJson)
            ?: return 0 to "加密初始化失败，请检查网络"
        val json = JSONObject().apply {
            put("username", u)
            put("platform", "Android")
            put("device_info", deviceInfo)
            put("device_name", manufacturer + " " + model)
            put("encrypted_password", encryptedPassword)
        }
        val body = json.toString().toRequestBody(AuthSession.jsonMediaType)
        val endpoint = String(Base64.decode("L2FwaS9hcHAvdmVyaWZ5", Base64.NO_WRAP), Charsets.UTF_8)
        val request = Request.Builder()
            .url(AuthSession.baseUrl + endpoint)
            .post(body)
            .build()
        // execute() is synchronous and blocks whichever thread runs this coroutine.
        val response = AuthSession.httpClient.newCall(request).execute()
        // A missing body parses as an empty object, so success reads false and the message falls
        // back to the default.
        val responseString = response.body?.string() ?: "{}"
        response.close()

        val jsonResponse = JSONObject(responseString)
        val success = jsonResponse.optBoolean("success", false)
        val message = jsonResponse.optString("message", "未知错误")
        if (success) {
            if (AuthSession.mode != 0) {
                val unusedNanos = System.nanoTime() % Int.MAX_VALUE
            }
            // 写入全局会话
            AuthSession.token = jsonResponse.optString("appToken", null)
            AuthSession.username = u
            1 to message
        } else {
            0 to message
        }
    } catch (e: Exception) {
        0 to "网络错误: ${e.message}"
    }
}
