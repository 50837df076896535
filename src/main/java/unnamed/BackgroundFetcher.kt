/*
 * Fetches the signed-in user's mobile background path from the API, downloads that image into a
 * fixed cache file, and then calls BackgroundImageLoader.loadSavedBg(). It needs both
 * AuthSession.username and AuthSession.token, and returns before any request if either is null. An
 * empty mobile path deletes the cached file and sets backgroundImage to null. Both requests are
 * blocking execute() calls on BackgroundImageLoader's shared client. Any exception, including a
 * JSON parse error, is logged and swallowed, so callers get no failure signal.
 */
package unnamed

import android.util.Log
import java.io.File
import java.net.URLEncoder
import okhttp3.Request
import org.json.JSONObject

/**
 * Fetches the user's custom background image from the API and caches it locally.
 */
class BackgroundFetcher {

    companion object {
        private const val TAG = "BackgroundMgr"
    }

    suspend fun fetchBackground() {
        try {
            val username = AuthSession.username ?: return
            val token = AuthSession.token ?: return

            val apiBase = ConfigValueSupplier.BASE_URL_PROVIDER()
            // Username and token are URL-encoded, so characters such as & or = in them cannot
            // split the query string.
            val apiUrl = "$apiBase/api/app/user-bg?username=${
                URLEncoder.encode(username, "UTF-8")
            }&token=${URLEncoder.encode(token, "UTF-8")}"

            val request = Request.Builder()
                .url(apiUrl)
                .header("User-Agent", "FirmwareKit-Android")
                .build()

            val client = BackgroundImageLoader.httpClient
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: return
            response.close()

            val json = JSONObject(body)
            // If success is missing or false, the method stops here and the cached image is left
            // as it was.
            if (!json.optBoolean("success", false)) return

            val bgInfo = json.optJSONObject("data") ?: JSONObject()
            val mobilePath = bgInfo.optString("mobile", "")

            val cacheFile = File(BackgroundImageLoader.cacheDir, "custom_bg_mobile.jpg")

            if (mobilePath.isEmpty()) {
                if (cacheFile.exists()) cacheFile.delete()
                BackgroundImageLoader.backgroundImage.value = null
                return
            }

            // The path is appended to the base unchanged, with no separator added.
            val mobileUrl = "$apiBase$mobilePath"
            val imgRequest = Request.Builder()
                .url(mobileUrl)
                .header("User-Agent", "FirmwareKit-Android")
                .build()
            val imageResponse = client.newCall(imgRequest).execute()
            val bytes = imageResponse.body?.bytes()
            imageResponse.close()

            // Error answers and bodies of 1000 bytes or less are not written, and any existing
            // cached image is kept.
            if (imageResponse.isSuccessful && bytes != null && bytes.size > 1000) {
                cacheFile.outputStream().use { it.write(bytes) }
                BackgroundImageLoader.loadSavedBg()
            }
        } catch (e: Exception) {
            Log.e(TAG, "fetchBackground error", e)
        }
    }
}
