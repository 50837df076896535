/*
 * Starting on port 0 lets the system pick a free port. The properties are set inside also, so they
 * exist before any caller gets the server.
 */
package testsupport

import stubs.StubServer

/** One stand-in server for the whole test JVM; the app reads its address once (romtool.baseUrl). */
object TestServer {
    val server: StubServer by lazy {
        StubServer.start(0).also {
            System.setProperty("romtool.baseUrl", it.baseUrl())
            // The login report's outside IP look-ups (https) go to the stub as proxy and fail there.
            System.setProperty("https.proxyHost", "127.0.0.1")
            // The port is the text after the last colon of the base URL.
            System.setProperty("https.proxyPort", it.baseUrl().substringAfterLast(':'))
        }
    }
}
