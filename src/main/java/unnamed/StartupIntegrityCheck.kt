/*
 * Runs two independent checks, each reported under DeviceAuth.username with its own reason string,
 * so a rooted device with a bad signature sends two reports.
 */
package unnamed

import android.content.Context

/**
 * The start-up integrity check, run on its own thread: a rooted device or a signing certificate
 * other than the expected one is reported through the login report. The app keeps running.
 */
class StartupIntegrityCheck(private val context: Context) : Runnable {
    override fun run() {
        if (DeviceAuth.isRooted()) DeviceAuth.reportLogin(DeviceAuth.username, "root_detected")
        if (!DeviceAuth.isSignatureValid(context)) DeviceAuth.reportLogin(DeviceAuth.username, "signature_invalid")
    }
}
