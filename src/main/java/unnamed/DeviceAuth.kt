/*
 * Process-wide singleton that runs local integrity checks (isRooted, isSignatureValid) and
 * blocking network calls against baseUrl: refreshToken swaps the shared token, encryptPayload
 * fetches an RSA public key once and encrypts JSON with it, and reportLogin posts device details
 * on a new thread. All network work blocks the calling thread, so callers other than reportLogin
 * must run off the main thread. token, username and the cached key are @Volatile fields read and
 * written from several threads. appContext must be assigned before buildLoginInfo runs, or its
 * machine code falls back to the hardware fingerprint.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import java.io.File
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.spec.MGF1ParameterSpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 设备认证客户端
 * Root/签名检测、token 刷新、公钥加密与登录上报
 */
object DeviceAuth {

    // ── 配置 ──
    private val expectedSignature by lazy { ConfigValueSupplier.KEY_PROVIDER() }
    /**
     * OkHttp media type for every JSON body this object posts; jsonMediaType is only a getter
     * returning this same value.
     */
    val JSON = "application/json; charset=utf-8".toMediaType()
    val jsonMediaType get() = JSON
    /**
     * Request paths are appended directly to this value with a leading slash, so a baseUrl ending
     * in "/" yields a double slash.
     */
    val baseUrl by lazy { ConfigValueSupplier.BASE_URL_PROVIDER() }

    // ── HTTP 客户端（懒加载复用） ──
    val httpClient by lazy { HttpClientFactory() }

    @Volatile var cachedDeviceCode: String? = null
    /**
     * Starts at 1 and is exposed read-only through mode; nothing shown here changes it.
     */
    @Volatile var retryCount = 1
    @Volatile var token: String? = null
    @Volatile var username: String? = null
    /** The application context, set once in RomToolApp.onCreate. */
    lateinit var appContext: Context
    val mode get() = retryCount

    // ── 公钥缓存 ──
    @Volatile private var publicKey: PublicKey? = null

    // ═══════════════════════════════════════════════════════
    // 工具方法
    // ═══════════════════════════════════════════════════════

    /** 检测 Root */
    fun isRooted(): Boolean {
        // su 相关文件存在性检测
        val paths = arrayOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/app/Superuser.apk", "/system/app/SuperSU.apk",
            "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su"
        )
        // Each probe returns true as soon as it hits, so the later, slower process-based checks
        // run only when none of these paths exist.
        if (paths.any { File(it).exists() }) return true

        // Runtime.exec("which su")
        try {
            // Any output from which counts as found; if the binary is missing, exec throws and the
            // exception is ignored.
            val p = Runtime.getRuntime().exec(arrayOf("which", "su"))
            val s = p.inputStream.bufferedReader().readText()
            p.destroy()
            if (s.isNotEmpty()) return true
        } catch (_: Exception) {}

        // build tags
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true

        // Runtime.exec("/system/xbin/which su")
        try {
            val p = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
            p.waitFor()
            // waitFor is needed first because exitValue throws while the process is still running;
            // exit status 0 means su was located.
            if (p.exitValue() == 0) return true
        } catch (_: Exception) {}

        // Reached only when all four probes fail or throw.
        return false
    }

    /** 验证签名哈希（未配置期望值时视为通过，出错时视为不通过） */
    fun isSignatureValid(context: Context): Boolean {
        return try {
            val pkgInfo = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(context.packageName,
                    android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName,
                    android.content.pm.PackageManager.GET_SIGNATURES)
            }
            val signatures = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                // A missing signer list is treated as a failed check rather than an error.
                pkgInfo.signingInfo?.apkContentsSigners ?: return false
            } else {
                @Suppress("DEPRECATION")
                pkgInfo.signatures ?: return false
            }
            signatures.any { sig ->
                val md = MessageDigest.getInstance("SHA-256")
                // SHA-256 gives 32 bytes, so each hash is 64 lowercase hex characters;
                // expectedSignature must use the same form to match.
                val hash = md.digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
                hash == expectedSignature
            } || expectedSignature.isEmpty()
        } catch (_: Exception) { false }
    }

    /** 生成登录信息文本 */
    fun buildLoginInfo(username: String?): String {
        val loginTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

        // IP：依次尝试多个公网 IP 接口，任一成功即返回，全部失败则 "UNKNOWN"
        val ip = listOf(
            "https://api.ipify.org?format=json" to "ip",
            "https://httpbin.org/ip" to "origin"
        ).firstNotNullOfOrNull { (url, field) ->
            try {
                // Each endpoint gets 5 s to connect and 5 s to read, so two unreachable endpoints
                // can delay the result by about 20 s.
                val conn = URL(url).openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 5000; conn.readTimeout = 5000
                val body = conn.inputStream.bufferedReader().readText().also { conn.disconnect() }
                // A reply lacking the field yields the non-null "UNKNOWN", which ends the search
                // without trying the next endpoint.
                JSONObject(body).optString(field, "UNKNOWN")
            } catch (_: Exception) { null }
        } ?: "UNKNOWN"

        // 机器码：优先 ANDROID_ID，回退到硬件指纹 MD5
        val machineCode = try {
            // If appContext was never set, the lateinit read throws here and control drops to the
            // fingerprint branch below.
            val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            val raw = androidId ?: "${Build.BRAND}_${Build.MODEL}_${Build.SERIAL}"
            // MD5 gives 16 bytes, rendered as 32 uppercase hex characters.
            MessageDigest.getInstance("MD5").digest(raw.toByteArray()).joinToString("") { "%02X".format(it) }
        } catch (_: Exception) {
            try {
                val fingerprint = "${Build.BRAND}|${Build.MODEL}|${Build.HARDWARE}|${Build.BOARD}"
                MessageDigest.getInstance("MD5").digest(fingerprint.toByteArray()).joinToString("") { "%02X".format(it) }
            } catch (_: Exception) { "UNKNOWN" }
        }

        // 系统信息：操作系统、设备、客户端
        val os = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) ${Build.SUPPORTED_ABIS.firstOrNull() ?: ""}"
        val device = "${Build.MANUFACTURER} ${Build.MODEL}"
        val clientType = "Android App"

        // Lines keep this fixed order; with a null or blank username the text starts at the
        // login-time line.
        return buildList {
            if (!username.isNullOrBlank()) add("用户名: $username")
            add("登录时间: $loginTime")
            add("IP地址: $ip")
            add("机器码: $machineCode")
            add("设备: $device")
            add("操作系统: $os")
            add("客户端: $clientType")
        }.joinToString("\n")
    }

    // ═══════════════════════════════════════════════════════
    // Token 刷新
    // ═══════════════════════════════════════════════════════

    /** 刷新 token */
    fun refreshToken(): Boolean {
        // Without a current token nothing is sent and the result is false.
        val currentToken = token ?: return false
        return try {
            val body = JSONObject().apply { put("token", currentToken) }
            val request = Request.Builder()
                .url(baseUrl + String(Base64.decode("L2FwaS9hcHAvcmVmcmVzaC10b2tlbg==", Base64.NO_WRAP), Charsets.UTF_8))
                .post(body.toString().toRequestBody(JSON))
                .build()
            val response = httpClient.newCall(request).execute()
            // A missing body parses as an empty object, which reads as success=false.
            val text = response.body?.string() ?: "{}"
            response.close()
            val result = JSONObject(text)
            if (result.optBoolean("success", false)) {
                // A success reply without appToken sets token to null and returns false; a failed
                // reply or exception leaves token unchanged.
                token = result.optString("appToken", null)
                token != null
            } else false
        } catch (_: Exception) { false }
    }

    // ═══════════════════════════════════════════════════════
    // RSA 加密辅助
    // ═══════════════════════════════════════════════════════

    /** 拉取并缓存公钥，用 RSA-OAEP 加密 payload */
    fun encryptPayload(payload: JSONObject): String? {
        // Once a key is fetched it is reused for the life of the process; a failed fetch leaves it
        // null, so the next call tries again.
        if (publicKey == null) {
            try {
                val conn = (URL(baseUrl + String(Base64.decode("L2FwaS9hdXRoL3B1YmxpYy1rZXk=", Base64.NO_WRAP), Charsets.UTF_8)).openConnection()) as java.net.HttpURLConnection
                conn.connectTimeout = 10000; conn.readTimeout = 10000
                val resp = JSONObject(conn.inputStream.bufferedReader().readText().also { conn.disconnect() })
                val pemRaw = resp.getJSONObject("data").getString("publicKey")
                // Strips the PEM armour and all whitespace so that only the Base64 X.509
                // SubjectPublicKeyInfo bytes remain.
                val b64 = pemRaw.replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replace(Regex("\\s"), "")
                val keyBytes = Base64.decode(b64, Base64.DEFAULT)
                val keySpec = java.security.spec.X509EncodedKeySpec(keyBytes)
                publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec)
            } catch (_: Exception) { }
        }
        // Also covers fetch failure: the caller gets null rather than an unencrypted payload.
        if (publicKey == null) return null
        try {
            val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            // SHA-256 is named for both the OAEP digest and MGF1 so that both use SHA-256.
            cipher.init(Cipher.ENCRYPT_MODE, publicKey,
                OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
            // OAEP limits plaintext to key bytes − 2×32 − 2, e.g. 190 bytes for a 2048-bit key; a
            // longer JSON string makes doFinal throw, so the result is null.
            return Base64.encodeToString(cipher.doFinal(payload.toString().toByteArray()), Base64.NO_WRAP)
        } catch (_: Exception) { return null }
    }

    /** 在后台线程中处理登录事件 */
    fun reportLogin(username: String? = null, reason: String = "app_login") {
        // Fire-and-forget: each call starts its own thread, and the caller receives no result or
        // error.
        Thread { sendLoginReport(username, reason) }.start()
    }

    /** POSTs the login report (reason and [buildLoginInfo]) as JSON to /api/app/login-report. */
    fun sendLoginReport(username: String?, reason: String) {
        try {
            val body = JSONObject().apply {
                // With org.json, putting a null value removes the key, so an anonymous report has
                // no username field.
                put("username", username)
                put("reason", reason)
                put("info", buildLoginInfo(username))
            }
            val request = Request.Builder()
                .url("$baseUrl/api/app/login-report")
                .post(body.toString().toRequestBody(JSON))
                .build()
            // The response is closed unread, and its status is not checked.
            httpClient.newCall(request).execute().close()
        } catch (_: Exception) { }
    }
}
/**
 * Both names refer to the same DeviceAuth singleton.
 */
typealias AuthSession = DeviceAuth
val authSession get() = DeviceAuth
