/*
 * Makes one blocking OkHttp call through the fetcher's httpClient; execute() holds the calling
 * thread for the whole round trip.
 */
package unnamed

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Resolves a "__link__:" value to a direct URL: POST {"source","url"} with the app token. Any
 * failure gives "", which callers show as a failed resolve.
 */
class ResolveLinkTask(private val url: String, private val fetcher: RomListFetcher, private val source: String) {

    fun run(): String {
        // With no token, run returns "" without building a request.
        val token = AuthSession.token ?: return ""
        return try {
            val jo = JSONObject()
            jo.put("source", source)
            jo.put("url", url)
            val body = jo.toString().toByteArray(Charsets.UTF_8).toRequestBody("application/json".toMediaType())
            val req = Request.Builder().url(ConfigValueSupplier.BASE_URL_PROVIDER() + "/api/app/resolve-link")
                .header("X-App-Token", token).post(body).build()
            val resp = fetcher.httpClient.newCall(req).execute()
            // A missing body is read as "{}", which parses to an object with no success field and
            // so also yields "".
            val respBody = resp.body?.string() ?: "{}"
            resp.close()
            val json = JSONObject(respBody)
            // Only success true returns data. A false success, a missing data field, or a body
            // that is not JSON (JSONObject throws, caught below) all give "".
            if (json.optBoolean("success", false)) json.optString("data", "") else ""
        } catch (_: Exception) { "" }
    }
}
