package com.lansarex.romtool

import android.app.Application

class RomToolApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val isDebuggable = (applicationInfo.flags and 2) != 0
        // The previous handler is read before replacing it. Reading it afterwards would return
        // CrashHandler itself.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(isDebuggable, previous))
    }
}
