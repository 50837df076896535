/*
 * Both providers read their system property again on every call rather than once, so a value set
 * later is seen; trimEnd removes all trailing slashes, not just one.
 */
package unnamed

/**
 * The app's settings, read from Java system properties:
 * `romtool.baseUrl` is the API server's base URL (no trailing slash; empty means not configured),
 * `romtool.signature` the expected signing-certificate SHA-256 (empty disables that check).
 */
object ConfigValueSupplier {
    val BASE_URL_PROVIDER: () -> String = { System.getProperty("romtool.baseUrl", "").trimEnd('/') }
    val KEY_PROVIDER: () -> String = { System.getProperty("romtool.signature", "") }
}
