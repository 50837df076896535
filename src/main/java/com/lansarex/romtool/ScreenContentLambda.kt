package com.lansarex.romtool

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import unnamed.RomToolTheme
import unnamed.LoginScreen

// ════════════════════════════════════════
// 0：回调触发前显示 LoginScreen，之后显示 MainScreen
// 1：用 RomToolTheme 包裹内容
class ScreenContentLambda(private val mode: Int) {
    companion object {
        val toggleScreen = ScreenContentLambda(0)
        val themedContent = ScreenContentLambda(1)
    }

    @Composable
    operator fun invoke() {
        when (mode) {
            0 -> {
                // Once the callback sets toggle, LoginScreen leaves composition. Nothing in this
                // branch sets it back to false.
                val toggle = remember { mutableStateOf(false) }
                if (toggle.value) MainScreen()
                else {
                    // Keyed on toggle so the same callback instance survives recomposition.
                    val action = remember(toggle) { ToggleStateAction(toggle, 0) }
                    LoginScreen(action)
                }
            }
            else -> RomToolTheme(content = ComposableSingletons.loginGateContent)
        }
    }
}
