package com.lansarex.romtool

import android.app.Application
import unnamed.DeviceAuth

class RomToolApp : Application() {
    companion object {
        /** Read by CrashHandler when a crash comes in. */
        const val DEFAULT_MODE = 0
    }

    override fun onCreate() {
        super.onCreate()
        DeviceAuth.appContext = applicationContext
        val isDebuggable = (applicationInfo.flags and 2) != 0
        // The previous handler is read before replacing it. Reading it afterwards would return
        // CrashHandler itself.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(isDebuggable, previous))
    }
}
