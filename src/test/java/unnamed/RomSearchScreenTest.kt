/*
 * Composes RomSearchScreen over a live RomSearchViewModel and follows a user path: open the
 * category list, pick a brand, type a codename and search, then expand a merged result card.
 * waitFor polls with a 20 s limit while idling the main looper, because work posted there runs
 * under Robolectric only when the looper is idled.
 */
package unnamed

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.TestServer

@RunWith(RobolectricTestRunner::class)
class RomSearchScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @After
    fun tearDown() {
        DeviceAuth.token = null
    }

    /** Polls [done], running the main looper's posted work in between. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun showsTheCategoryListThenKeywordResults() {
        // Bare access starts the server and sets the base URL before the view model begins
        // loading.
        TestServer.server
        DeviceAuth.token = "romui-token"
        val vm = RomSearchViewModel(ApplicationProvider.getApplicationContext())
        compose.setContent { RomSearchScreen(vm) }
        waitFor { !vm.uiState.value.isLoading }

        compose.onNodeWithText("全部分类").performClick()
        compose.onNodeWithText("C16直链").assertExists()
        compose.onNodeWithText("小米 Xiaomi").performClick()
        // After a brand is picked, the screen shows a hint naming it and asking for a series.
        compose.onNodeWithText("已选择: 小米 Xiaomi | 请选择型号系列").assertExists()

        compose.onNodeWithText("代号/机型搜索").performTextInput("houji")
        compose.onNodeWithContentDescription("搜索").performClick()
        waitFor { vm.uiState.value.results.isNotEmpty() }
        // The codename houji finds the Xiaomi 14 card, with its version text shown.
        compose.onNodeWithText("Xiaomi 14").assertExists()
        compose.onNodeWithText("OS1.0.5.0.UNCCNXM").assertExists()
        // The two parts of one ROM are merged into one card whose second link shows when expanded.
        compose.onNodeWithText("2个链接").performClick()
        compose.onNodeWithText("链接2").assertExists()
    }
}
