/*
 * Builds a signed JSON POST asking the server for download links, sends it through the
 * RomListFetcher's HTTP client and returns the link strings. AuthSession.token must already be
 * set, because it both feeds the signature and is sent in a header. Every failure surfaces as an
 * exception.
 */
package unnamed

import android.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * C16 下载链接获取 — 签名 POST 到 ConfigValueSupplier.BASE_URL_PROVIDER() 服务端
 */
class DownloadLinkFetcher(private val api: RomListFetcher, private val deviceId: String, private val region: String, private val version: Int) {

    fun fetch(): List<String> {
        val token = AuthSession.token ?: throw Exception("未登录")
        val ts = System.currentTimeMillis().toString()
        // The signature input joins the token, a fixed tag, device, region, version and timestamp
        // with "|"; the same ts goes in the body.
        val raw = token + "|c16|" + deviceId + "|" + region + "|" + version + "|" + ts
        val sig = api.sha256(raw)
        val jo = JSONObject()
        jo.put("device", deviceId)
        jo.put("region", region)
        jo.put("version", version)
        jo.put("ts", ts)
        jo.put("sig", sig)

        val jsonType = "application/json".toMediaType()
        val body = jo.toString().toByteArray(Charsets.UTF_8).toRequestBody(jsonType)
        // The endpoint path is Base64-decoded and appended to the base URL.
        val reqUrl = ConfigValueSupplier.BASE_URL_PROVIDER() + String(Base64.decode("L2FwaS9hcHAvYzE2L2xpbmtz", Base64.NO_WRAP), Charsets.UTF_8)
        val req = Request.Builder().url(reqUrl).header("X-App-Token", token).post(body).build()

        val resp = api.httpClient.newCall(req).execute()
        // A missing body becomes "{}", which then fails the success check below.
        val respBody = resp.body?.string() ?: "{}"
        resp.close()

        val json = JSONObject(respBody)
        // An absent "success" counts as failure, and the server message or a default becomes the
        // exception text.
        if (!json.optBoolean("success", false)) {
            throw Exception(json.optString("message", "获取链接失败"))
        }

        // getJSONArray throws if "data" is missing, and an empty array is rejected below.
        val arr = json.getJSONArray("data")
        val out = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) out.add(arr.getString(i))
        if (out.isEmpty()) throw Exception("未找到下载链接")
        return out
    }
}
