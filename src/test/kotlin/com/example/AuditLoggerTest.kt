package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuditLoggerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val marker = " | CHAIN_HMAC: "

    private fun chained(previousHash: String, line: String) =
        CryptoHelper.signBytes("$previousHash||${line.substringBeforeLast(marker)}".toByteArray(Charsets.UTF_8))

    @Test
    fun eachLineIsChainedToThePreviousOne() {
        assertEquals("Aucune action enregistrée.", AuditLogger.getAuditTrailContents(context))

        AuditLogger.logAction(context, "CAPTURE", "premier cliché")
        AuditLogger.logAction(context, "SIGN", "deuxième étape")
        val (first, second) = auditLinesAfter(context, "SIGN")

        val firstHash = first.substringAfterLast(marker)
        assertEquals(chained("SENTINEL_ROOT_GENESIS_BLOCK", first), firstHash)
        assertEquals(chained(firstHash, second), second.substringAfterLast(marker))
    }
}
