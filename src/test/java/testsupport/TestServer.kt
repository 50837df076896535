package testsupport

import stubs.StubServer

/** One stand-in server for the whole test JVM; the app reads its address once (romtool.baseUrl). */
object TestServer {
    val server: StubServer by lazy {
        StubServer.start(0).also { System.setProperty("romtool.baseUrl", it.baseUrl()) }
    }
}
