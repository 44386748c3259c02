/*
 * Installs a process-wide uncaught-exception handler when the application starts, so a crash after
 * the first three seconds is written to a report file, the main activity is relaunched in a new
 * task, and the process is killed. onCreate records the startup time before registering the
 * handler. The handler compares each crash against that time to tell an early crash, which goes to
 * the previously installed handler, from a later one.
 */
package com.example

import android.app.Application
import android.content.Intent
import android.os.Process
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SentinelApplication : Application() {
    /**
     * Epoch milliseconds taken in onCreate; the handler reads this value, so it must be set before
     * setupCrashPreventionPipeline runs.
     */
    private var startupTime: Long = 0

    override fun onCreate() {
        super.onCreate()
        startupTime = System.currentTimeMillis()
        Log.d("SentinelApplication", "Initializing Sentinel Application context...")

        setupStrictMode()
        setupCrashPreventionPipeline()
    }

    private fun setupStrictMode() {
        // StrictMode is not enabled; only its state is logged.
        Log.d("SentinelApplication", "StrictMode disabled for stability.")
    }

    private fun setupCrashPreventionPipeline() {
        // The earlier handler is kept so early crashes can still be passed to it; if it is null,
        // an early crash is only logged.
        val defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val currentTime = System.currentTimeMillis()

            // A crash within 3 seconds of startup is treated as a possible crash loop
            // and handed to the original handler instead of restarting the app.
            if (currentTime - startupTime < 3000) {
                Log.e("SentinelApplication", "Detected potential crash loop (crash within 3s). Passing to original handler.", throwable)
                defaultExceptionHandler?.uncaughtException(thread, throwable)
                return@setDefaultUncaughtExceptionHandler
            }

            // Any failure while building or writing the report is caught, so the relaunch below
            // still runs.
            try {
                // Write the stacktrace into an internal crash file
                Log.e("SentinelApplication", "Uncaught exception intercepted on thread: ${thread.name}", throwable)
                // The file has a fixed name in app-internal storage, so writeText replaces any
                // earlier report and only the latest crash is kept.
                val crashFile = File(filesDir, "crash_report.txt")
                val stringWriter = StringWriter()
                val printWriter = PrintWriter(stringWriter)
                throwable.printStackTrace(printWriter)
                // Formatted in the device's default time zone with French locale conventions.
                val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE).format(Date())
                val report = """
                    TIMESTAMP: $timestamp
                    THREAD: ${thread.name}
                    EXCEPTION: ${throwable.javaClass.simpleName}
                    MESSAGE: ${throwable.localizedMessage ?: "No message provided."}
                    STACKTRACE:
                    $stringWriter
                """.trimIndent()
                crashFile.writeText(report)
                Log.d("SentinelApplication", "Traceback logged to local storage: ${crashFile.absolutePath}")
            } catch (e: Exception) {
                Log.e("SentinelApplication", "Fallback crash logging failed: ", e)
            }

            // Relaunch the main activity in a fresh task
            try {
                val intent = Intent(this, MainActivity::class.java).apply {
                    // CLEAR_TASK together with NEW_TASK starts MainActivity as the root of a fresh
                    // task and discards the activities of the crashed one.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    // This extra marks the relaunched activity as having been started after a
                    // crash.
                    putExtra("crash_triggered", true)
                }
                startActivity(intent)
            } catch (ex: Exception) {
                Log.e("SentinelApplication", "Failed to launch main fallback activity", ex)
            }

            // Terminate process completely
            Process.killProcess(Process.myPid())
            System.exit(10)
        }
        Log.d("SentinelApplication", "Global UncaughtExceptionHandler successfully registered.")
    }
}
