/*
 * Checks TimeVerifier.verifyTime against a fixed device clock by swapping in its clock and
 * server-time hooks. A gap under six seconds is verified and six seconds is suspicious. Time spent
 * waiting for the server is not counted. With no server, the device time comes back unverified.
 */
package com.example

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeVerifierTest {
    private val device = 1_700_000_000_000L

    @Before
    fun setUp() {
        resetAppSingletons()
        TimeVerifier.clockProvider = { device }
    }

    private fun verifyWithServer(server: Long) = runBlocking {
        TimeVerifier.interceptServerTime = { server }
        TimeVerifier.verifyTime()
    }

    @Test
    fun serverTimeWithinFiveSecondsIsVerified() {
        // 5 999 ms is reported as 5 s, so the deviation truncates to whole seconds and stays
        // verified.
        assertEquals(
            TimeVerifier.TimeVerificationResult(device, device + 5_999, 5, isSuspicious = false, isUnverified = false),
            verifyWithServer(device + 5_999)
        )
    }

    @Test
    fun deviationAboveFiveSecondsIsSuspicious() {
        // A server 6 000 ms behind still gives +6 s, so the deviation is taken as an absolute
        // value and 6 already counts as suspicious.
        assertEquals(
            TimeVerifier.TimeVerificationResult(device, device - 6_000, 6, isSuspicious = true, isUnverified = false),
            verifyWithServer(device - 6_000)
        )
    }

    @Test
    fun waitingForASlowServerIsNotCountedAsDeviation() {
        var now = device
        TimeVerifier.clockProvider = { now }
        // The answer arrives 8 s later and agrees with the device clock at that moment.
        TimeVerifier.interceptServerTime = { now += 8_000; now }

        val result = runBlocking { TimeVerifier.verifyTime() }

        assertEquals(device, result.deviceTimestamp)
        assertEquals(0, result.deviationSeconds)
        assertFalse(result.isSuspicious)
    }

    @Test
    fun withoutServerTheDeviceTimeIsUnverified() {
        // Both the hook and the network are off, so no server time exists. The server field then
        // repeats the device time, with 0 deviation.
        TimeVerifier.interceptServerTime = null
        TimeVerifier.simulateNetworkFailure = true

        assertEquals(
            TimeVerifier.TimeVerificationResult(device, device, 0, isSuspicious = false, isUnverified = true),
            runBlocking { TimeVerifier.verifyTime() }
        )
    }
}
