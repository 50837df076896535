/*
 * Builds a new OkHttpClient on every invoke; only the connect and read timeouts are set, so every
 * other setting keeps OkHttp's default.
 */
package unnamed

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * 创建连接与读取超时均为 15 秒的 OkHttpClient。
 */
object HttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}
