/*
 * Sends the entered authorisation code and a description of the device to a verification endpoint,
 * then turns the JSON reply into a status pair. On success it stores the returned token and, if a
 * device name was typed, that name in authSession. Blank input, an unsuccessful reply and any
 * thrown exception all yield 0 with a message instead of propagating.
 */
package unnamed

import android.os.Build
import android.util.Base64
import androidx.compose.runtime.MutableState
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import unnamed.DeviceAuth.baseUrl
import unnamed.DeviceAuth.httpClient
import unnamed.DeviceAuth.jsonMediaType
import unnamed.DeviceAuth.retryCount

/**
 * 校验授权码。
 * 成功返回 Pair(1, 消息)，失败返回 Pair(0, 错误信息)。
 */
suspend fun verifyAuthCode(
    authCodeState: MutableState<String>,
    deviceNameState: MutableState<String>,
): Pair<Int, String> {
    val code = authCodeState.value
    // A blank device name becomes null, so only a name the user actually typed is persisted later.
    val devName = deviceNameState.value.ifBlank { null }
    if (code.isBlank()) {
        return 0 to "请输入授权码"
    }
    return try {
        val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL} | " +
                "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) " +
                "${Build.SUPPORTED_ABIS.firstOrNull() ?: ""}"
        val body = JSONObject().apply {
            put("code", code.trim())
            put("platform", "Android")
            put("device_info", deviceInfo)
            put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}")
        }
        val reqBody = body.toString().toRequestBody(jsonMediaType)
        val url = (baseUrl + Base64.decode("L2FwaS9hcHAvdmVyaWZ5LWNvZGU=", Base64.NO_WRAP).toString(Charsets.UTF_8))
        val req = Request.Builder().url(url).post(reqBody).build()
        val response = httpClient.newCall(req).execute()
        // A missing body falls back to an empty JSON object, which has no success flag and so
        // yields the default failure message.
        val responseBody = response.body?.string() ?: "{}"
        response.close()
        val json = JSONObject(responseBody)
        if (json.optBoolean("success", false)) {
            if (retryCount != 0) {
                val stamp = System.nanoTime() % Int.MAX_VALUE
            }
            val token = json.optString("appToken", null)
            authSession.token = token
            // 持久化设备名
            if (devName != null && devName.isNotBlank()) {
                authSession.cachedDeviceCode = devName
            }
            1 to (json.optString("message", "验证成功"))
        } else {
            0 to (json.optString("message", "授权码错误或已过期"))
        }
    } catch (e: Exception) {
        // Unparseable JSON also lands here, so its message is reported with the network error
        // prefix.
        0 to "网络错误: ${e.message}"
    }
}
