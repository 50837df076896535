/*
 * Starts the app's activity. It launches two background threads, restores any saved background
 * image from a cache folder, then mounts the shared app composable. It reuses a ComposeView
 * already at the root of the content frame. Otherwise it creates one and, where missing, registers
 * this activity as the decor view's lifecycle, view model store and saved state owner before
 * attaching it.
 */
package com.lansarex.romtool

import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import java.io.File
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import unnamed.BackgroundImageLoader
import unnamed.DebugWatchdog
import unnamed.DeviceAuth
import unnamed.StartupIntegrityCheck

// ════════════════════════════════════════
// 应用入口
// ════════════════════════════════════════
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val deviceToken = DeviceAuth.token
        val context = applicationContext
        Thread(StartupIntegrityCheck(context)).start()
        // Marked daemon, so this thread alone never keeps the JVM running.
        Thread(DebugWatchdog()).apply { isDaemon = true }.start()
        // 初始化背景图单例对象
        // cacheDir must be assigned before loadSavedBg runs. mkdirs does nothing if the
        // directory already exists.
        BackgroundImageLoader.cacheDir = File(applicationContext.cacheDir, "custom_bg").apply { mkdirs() }
        BackgroundImageLoader.loadSavedBg()

        // Any exception from enableEdgeToEdge is swallowed, so the screen still loads without
        // edge-to-edge drawing.
        try {
            enableEdgeToEdge()
        } catch (e: Exception) {
            // 失败时忽略
        }

        val content = ComposableSingletons.appContent
        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val contentView = window.decorView.findViewById<ViewGroup>(android.R.id.content)!!
        // If the content frame's first child is already a ComposeView, it only gets new content.
        // The owner setup below runs only when a new view is created.
        val existingView = contentView.getChildAt(0) as? ComposeView
        if (existingView != null) {
            existingView.setParentCompositionContext(null)
            existingView.setContent(content)
        } else {
            val composeView = ComposeView(this).apply {
                setParentCompositionContext(null)
                setContent(content)
            }
            val rootView = window.decorView
            // Compose content looks these owners up the view tree. Each is set only when absent,
            // so existing owners are kept.
            if (rootView.findViewTreeLifecycleOwner() == null) rootView.setViewTreeLifecycleOwner(this@MainActivity)
            if (rootView.findViewTreeViewModelStoreOwner() == null) rootView.setViewTreeViewModelStoreOwner(this@MainActivity)
            if (rootView.findViewTreeSavedStateRegistryOwner() == null) rootView.setViewTreeSavedStateRegistryOwner(this@MainActivity)
            setContentView(composeView, layoutParams)
        }
    }
}
