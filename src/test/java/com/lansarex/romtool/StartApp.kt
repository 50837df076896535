/*
 * The init block touches TestServer.server, so the server and the app's base URL property exist
 * before the compose rule creates the activity. start then waits for idle, walks the unmerged
 * semantics tree from the root, and draws the window's decor view into an ARGB bitmap on the UI
 * thread.
 */
package com.lansarex.romtool

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import testsupport.TestServer

/**
 * The README's start command (not part of the test suite): starts the stand-in server, launches
 * MainActivity under Robolectric, prints the texts on screen and writes a PNG screenshot
 * (system property `screenshot`, default target/screenshot.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    init {
        println("stand-in server at " + TestServer.server.baseUrl())
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Lets composition and the first layout finish, so the decor view has its final width and
        // height when the bitmap is sized from them.
        compose.waitForIdle()
        // The unmerged tree keeps each text node separate instead of folding it into its clickable
        // parent.
        val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        println("Screen texts:")
        printTexts(root)
        val file = File(System.getProperty("screenshot", "target/screenshot.png"))
        file.parentFile?.mkdirs()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing must run on the UI thread, and NATIVE graphics mode makes the canvas hold real
        // pixels.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    private fun printTexts(node: SemanticsNode) {
        // Editable text is printed in brackets, and only when it is non-empty, to set field
        // contents apart from labels.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) println("  [" + it.text + "]") }
        node.children.forEach { printTexts(it) }
    }
}
