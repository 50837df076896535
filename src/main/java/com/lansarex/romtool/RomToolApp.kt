/*
 * Stores the application context on DeviceAuth at process start. It then installs CrashHandler as
 * the default uncaught exception handler, passing it the debuggable flag and whichever handler was
 * set before.
 */
package com.lansarex.romtool

import android.app.Application
import android.content.pm.ApplicationInfo
import unnamed.DeviceAuth

class RomToolApp : Application() {
    override fun onCreate() {
        super.onCreate()
        DeviceAuth.appContext = applicationContext
        val isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(isDebuggable, previous))
    }
}
