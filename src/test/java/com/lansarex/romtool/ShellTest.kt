/*
 * Exercises the app shell around MainActivity: the login gate at start, the chained crash handler
 * and its report files, bottom-bar tab switching and slide direction, the cached background image,
 * and the startup integrity report. The activity rule launches MainActivity before each test, so
 * the first test sees the start screen directly. Tests that set DeviceAuth fields reset them in
 * finally blocks, so later tests start without a user or token. LoginRoutes collects the login
 * reports that the last test inspects.
 */
package com.lansarex.romtool

import android.os.Environment
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import stubs.LoginRoutes
import testsupport.TestServer
import unnamed.BackgroundFetcher
import unnamed.BackgroundImageLoader
import unnamed.DeviceAuth
import unnamed.RomToolTheme
import unnamed.StartupIntegrityCheck

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val routes = TestServer.server.route(LoginRoutes::class.java)

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsLoginGateWithCrashHandlerChained() {
        // With no stored token the start screen must be the login form, and the main tabs must not
        // be shown yet.
        compose.onNodeWithText("请输入账号").assertExists()
        compose.onNodeWithText("ROM检索").assertDoesNotExist()
        val installed = Thread.getDefaultUncaughtExceptionHandler()
        assertTrue(installed is CrashHandler)
        // A no-op handler is installed and Application.onCreate is run again, so the new
        // CrashHandler must hold exactly that handler as defaultHandler. The app's own handler is
        // put back at the end so later tests keep it.
        val previous = Thread.UncaughtExceptionHandler { _, _ -> }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        compose.activity.application.onCreate()
        assertSame(previous, (Thread.getDefaultUncaughtExceptionHandler() as CrashHandler).defaultHandler)
        Thread.setDefaultUncaughtExceptionHandler(installed)
    }

    @Test
    fun mainScreenSwitchesTabsOnBarClick() {
        compose.activity.setContent { RomToolTheme { MainScreen() } }
        compose.onNodeWithText("ROM检索").assertIsSelected()
        compose.onNodeWithText("云提取").performClick()
        compose.onNodeWithText("云提取").assertIsSelected()
    }

    @Test
    fun tabOrderGivesSlideDirection() {
        // Builds an AnimatedContentTransitionScope through a dynamic proxy that answers only
        // getTargetState; any other method returns null.
        fun scope(target: NavItem) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AnimatedContentTransitionScope::class.java)) { _, m, _ ->
            if (m.name == "getTargetState") target else null
        } as AnimatedContentTransitionScope<*>
        // Worked cases at width 100: from index 0 to ROM_SEARCH gives -100, from 0 to
        // CLOUD_EXTRACT gives +100, and from 1 to CLOUD_EXTRACT gives -100. A target after the
        // current index slides by +width, and any other target, including the same tab, slides by
        // -width.
        assertEquals(-100, SlideOffsetLambda(scope(RomSearch.ROM_SEARCH), 0)(100))
        assertEquals(100, SlideOffsetLambda(scope(CloudExtract.CLOUD_EXTRACT), 0)(100))
        assertEquals(-100, SlideOffsetLambda(scope(CloudExtract.CLOUD_EXTRACT), 1)(100))
    }

    @Test
    fun crashReportWrittenOnlyWhenSaving() {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "OugaROM_Crash")
        var chained = 0
        val previous = Thread.UncaughtExceptionHandler { _, _ -> chained++ }
        // Both handlers pass the throwable on to the previous handler, which is why chained ends
        // at 2; only the saving one writes a report.
        CrashHandler(false, previous).uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // Accepts either a missing directory or an empty one, since nothing may have created it
        // yet.
        assertFalse(dir.exists() && dir.list()!!.isNotEmpty())
        CrashHandler(true, previous).uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // single() also checks that exactly one report file was written.
        val report = dir.listFiles()!!.single().readText()
        assertTrue(report.contains("Message: boom") && report.contains("IllegalStateException"))
        assertEquals(2, chained)
    }

    @Test
    fun backgroundFromCacheAndFromServer() {
        val file = File(BackgroundImageLoader.cacheDir, "custom_bg_mobile.jpg")
        // Clearing the in-memory image first makes the null check after loadSavedBg depend on that
        // call alone.
        BackgroundImageLoader.backgroundImage.value = null
        // A thousand zero bytes are not a decodable image, so loadSavedBg must leave the value
        // null.
        file.writeBytes(ByteArray(1000))
        BackgroundImageLoader.loadSavedBg()
        assertNull(BackgroundImageLoader.backgroundImage.value)
        try {
            DeviceAuth.username = "bg-user"
            DeviceAuth.token = "bg-token"
            // With a user and token set, the fetch must overwrite the cached file with a larger
            // image and publish it. After the route marks the user as having no background, the
            // next fetch must delete the file and clear the value.
            runBlocking { BackgroundFetcher().fetchBackground() }
            assertTrue(file.length() > 1000)
            assertNotNull(BackgroundImageLoader.backgroundImage.value)
            routes.setEmptyMobileUser("bg-user")
            runBlocking { BackgroundFetcher().fetchBackground() }
            assertFalse(file.exists())
            assertNull(BackgroundImageLoader.backgroundImage.value)
        } finally {
            DeviceAuth.username = null
            DeviceAuth.token = null
        }
    }

    @Test
    fun integrityCheckReportsFailedCheck() {
        // With build tags set to "test-keys", the integrity check must report root_detected.
        ShadowBuild.setTags("test-keys")
        DeviceAuth.username = "integrity-user"
        try {
            StartupIntegrityCheck(compose.activity).run()
            // The report is sent in the background, so this polls up to 30 s. It matches both the
            // user name and the reason because loginReports also holds reports from other tests.
            compose.waitUntil(30_000) { routes.loginReports.any { it.contains("integrity-user") && it.contains("root_detected") } }
        } finally {
            DeviceAuth.username = null
        }
        // The info text must carry the user name line with the value set above.
        val report = JSONObject(routes.loginReports.first { it.contains("integrity-user") && it.contains("root_detected") })
        assertEquals("root_detected", report.getString("reason"))
        assertTrue(report.getString("info").contains("用户名: integrity-user"))
    }
}
