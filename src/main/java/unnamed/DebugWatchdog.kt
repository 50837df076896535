/*
 * Polls until a debugger is attached, reports that once, and then the thread ends; if none ever
 * attaches, it never stops polling.
 */
package unnamed

import android.os.Debug

/**
 * Watches for an attached debugger every two seconds and reports the first one through the login
 * report. Run as a daemon thread.
 */
class DebugWatchdog : Runnable {
    override fun run() {
        while (!Debug.isDebuggerConnected()) Thread.sleep(2000)
        DeviceAuth.reportLogin(DeviceAuth.username, "debugger_attached")
    }
}
