/*
 * Handles an uncaught exception by first saving a report, then passing the exception on to the
 * handler given at construction, if any. When saveToFile is set, the stack trace is logged and
 * written with thread and exception details to a timestamped text file under
 * Downloads/OugaROM_Crash.
 */
package com.lansarex.romtool;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * May be null, in which case nothing runs after the report step.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler;
    public final boolean saveToFile;

    public CrashHandler(boolean saveToFile, Thread.UncaughtExceptionHandler defaultHandler) {
        this.saveToFile = saveToFile;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        if (this.saveToFile) {
            try {
                StringWriter stringWriter = new StringWriter();
                // The trace is rendered once and reused for both the log line and the file body.
                throwable.printStackTrace(new PrintWriter(stringWriter));
                String stackTrace = stringWriter.toString();
                Log.e("RomToolCrash", "Uncaught exception: ".concat(stackTrace));
                // Names have one-second resolution, so two crashes in the same second get the same
                // name, and the later write replaces the earlier file.
                String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(new Date());
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "OugaROM_Crash");
                // The mkdirs result is ignored; if the folder can't be created, opening the stream
                // throws and the catch below swallows the error.
                dir.mkdirs();
                File file = new File(dir, "crash_" + timestamp + ".txt");
                byte[] bytes = ("Time: " + timestamp + "\nThread: " + thread.getName() + "\nException: " + throwable.getClass().getName() + "\nMessage: " + throwable.getMessage() + "\n\nStack Trace:\n" + stackTrace).getBytes(kotlin.text.Charsets.UTF_8);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    fileOutputStream.write(bytes);
                } catch (Throwable writeError) {
                    try {
                        throw writeError;
                    } catch (Throwable rethrown) {
                        // Closes the stream with the write error attached as the primary cause
                        // before rethrowing it to the outer catch.
                        kotlin.io.CloseableKt.closeFinally(fileOutputStream, writeError);
                        throw rethrown;
                    }
                }
                kotlin.io.CloseableKt.closeFinally(fileOutputStream, null);
            } catch (Exception e) {
                // Failing to save the report must not stop the default handler from running.
            }
        }
        // Reached whether saving was disabled, succeeded or failed.
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.defaultHandler;
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(thread, throwable);
        }
    }
}
