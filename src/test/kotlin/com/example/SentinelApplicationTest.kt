/*
 * Checks SentinelApplication's crash handler. After onCreate installs its own default handler, a
 * crash right after start is handed to the handler that was in place before, and no
 * crash_report.txt is written. The finally block restores the JVM's original handler, so other
 * tests are unaffected.
 */
package com.example

import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SentinelApplicationTest {
    @Test
    fun crashWithinThreeSecondsOfStartGoesToThePreviousHandler() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val received = mutableListOf<Throwable>()
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> received += e }
            val app = ApplicationProvider.getApplicationContext<SentinelApplication>()
            app.onCreate()
            val crash = IllegalStateException("panne au démarrage")

            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

            assertEquals(listOf<Throwable>(crash), received)
            assertFalse(File(app.filesDir, "crash_report.txt").exists())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
