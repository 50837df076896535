/*
 * Drives LoginScreen in Compose under Robolectric against the shared stub server's LoginRoutes. It
 * covers the local input checks, refused account and code logins, and the password visibility
 * toggle. Every test calls start(), so the screen's success callback is what sets loggedIn. A
 * refused login therefore shows up as loggedIn staying false, and DeviceAuth.token staying null
 * shows that no session was stored.
 */
package com.lansarex.romtool

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.LoginRoutes
import testsupport.TestServer
import unnamed.DeviceAuth
import unnamed.LoginScreen
import unnamed.verifyAccount
import unnamed.verifyAuthCode

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Touching TestServer.server starts the stub and sets the app's base URL property before any
     * screen is composed, so login requests reach LoginRoutes.
     */
    private val routes = TestServer.server.route(LoginRoutes::class.java)

    @get:Rule
    val compose = createComposeRule()

    /**
     * Set only by LoginScreen's success callback, so it stays false on every refused or locally
     * rejected login.
     */
    private var loggedIn = false

    /**
     * Requiring a set-text action as well as the hint text keeps a plain label with the same text
     * from matching.
     */
    private fun field(hint: String) = compose.onNode(hasSetTextAction() and hasText(hint))
    private fun login() = compose.onNodeWithText("登 录").performClick()

    /**
     * Must run before any node lookup in a test, because the compose rule has no content until
     * setContent.
     */
    private fun start() = compose.setContent { LoginScreen { loggedIn = true } }

    @Test
    fun validationMessages() {
        start()
        // The order matters: clicking with every field empty must give the first message, and only
        // then does an account without a password give the second, different one.
        login()
        compose.onNodeWithText("请输入账号密码或授权码").assertExists()
        field("请输入账号").performTextInput("alice")
        login()
        compose.onNodeWithText("请同时输入账号和密码").assertExists()
        // The checks of the two requests themselves, before anything is sent.
        runBlocking {
            // A code made only of a space counts as missing, and an empty password is refused even
            // when an account is given; both calls return status 0 with the message as the pair's
            // second value.
            assertEquals(0 to "请输入授权码", verifyAuthCode(mutableStateOf(" "), mutableStateOf("alice")))
            assertEquals(0 to "请输入账号和密码", verifyAccount(mutableStateOf("alice"), mutableStateOf("")))
        }
    }

    @Test
    fun refusedAccountLoginShowsMessageAndSendsEncryptedPassword() {
        start()
        field("请输入账号").performTextInput("alice")
        field("请输入密码").performTextInput("s3cret")
        login()
        // The request runs asynchronously, so this polls up to 15 s for the server's refusal text;
        // the login button still existing afterwards shows the screen stayed on the form.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(LoginRoutes.REFUSED_ACCOUNT)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("登 录").assertExists()
        assertFalse(loggedIn)
        assertNull(DeviceAuth.token)
        // The route keeps the last encrypted password it received and decrypts it; the result must
        // parse as JSON holding both username and password, so the two travel together in
        // encrypted form.
        val sent = JSONObject(routes.decryptLastPassword())
        assertEquals("alice", sent.getString("username"))
        assertEquals("s3cret", sent.getString("password"))
    }

    @Test
    fun refusedCodeLoginShowsMessageAndClearsCode() {
        start()
        field("请输入6位授权码").performTextInput("123456")
        login()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(LoginRoutes.REFUSED_CODE)).fetchSemanticsNodes().isNotEmpty() }
        // After a refused code, the typed code must no longer appear anywhere on screen.
        compose.onNodeWithText("123456").assertDoesNotExist()
        assertFalse(loggedIn)
        assertNull(DeviceAuth.token)
    }

    @Test
    fun passwordShownOnlyAfterToggle() {
        start()
        field("请输入密码").performTextInput("s3cret")
        // Matches only a node whose editable text is the real password; while the field is masked
        // no node exposes "s3cret", so the first check finds nothing.
        val shown = SemanticsMatcher("shows s3cret") { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "s3cret" }
        compose.onNode(shown).assertDoesNotExist()
        // The toggle is found as the clickable node inside the field that carries the Password
        // semantics key, so no icon description is needed.
        compose.onNode(hasClickAction() and hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))).performClick()
        compose.onNode(shown).assertExists()
    }
}
