package io.tortevia.mobility.bridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveRulesTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
    private val reading = HeartRateReading(70, true)

    @Test
    fun `decodeHeartRate reads the standard measurement and drops malformed ones`() {
        assertEquals(HeartRateReading(72, null), decodeHeartRate(bytes(0x00, 72)))
        assertEquals(HeartRateReading(300, null), decodeHeartRate(bytes(0x01, 0x2C, 0x01)))
        assertEquals(HeartRateReading(72, true), decodeHeartRate(bytes(0x06, 72)))
        assertEquals(HeartRateReading(72, false), decodeHeartRate(bytes(0x04, 72)))
        assertEquals(HeartRateReading(72, null), decodeHeartRate(bytes(0x18, 72, 1, 0, 0x00, 0x04)))
        assertNull(decodeHeartRate(bytes(0x08, 72, 1)))
        assertNull(decodeHeartRate(bytes(0x10, 72, 0x00, 0x04, 0x01)))
        assertNull(decodeHeartRate(bytes(0x10, 72)))
        assertNull(decodeHeartRate(bytes(0x00, 72, 0)))
        assertNull(decodeHeartRate(bytes(0x20, 72)))
        assertNull(decodeHeartRate(bytes(0x00, 19)))
        assertEquals(20, decodeHeartRate(bytes(0x00, 20))?.bpm)
        assertNull(decodeHeartRate(bytes(0x01, 0x2D, 0x01)))
        assertNull(decodeHeartRate(bytes(0x01, 72)))
    }

    @Test
    fun `LiveSession keeps one sample a second and at most ten frames`() {
        val session = LiveSession(0)
        assertTrue(session.receive(1_000, 1_000, reading))
        assertTrue(session.receive(1_500, 1_500, reading))
        assertEquals(1, session.receivedSamples)
        (2..13).forEach { session.receive(it * 1_000L, it * 1_000L, reading) }
        assertEquals(13, session.receivedSamples)
        assertEquals(10, session.queuedSamples)
        assertEquals(listOf(9_000L, 10_000L, 11_000L, 12_000L, 13_000L), session.takeFreshFrames(14_000, 14_000).map { it.elapsedMs })
        assertEquals(emptyList<LiveFrame>(), session.takeFreshFrames(15_000, 15_000))
    }

    @Test
    fun `LiveSession spends its reconnect budget with growing delays, then stops`() {
        val session = LiveSession(0)
        session.receive(1_000, 1_000, reading)
        assertFalse(session.needsReconnect(15_999))
        assertTrue(session.needsReconnect(16_000))
        var now = 16_000L
        for (delay in listOf(2_000L, 4_000L, 8_000L)) {
            assertTrue(session.planReconnect(now))
            assertFalse(session.receive(now, now, reading))
            assertFalse(session.beginRetry(now + delay - 1))
            assertTrue(session.beginRetry(now + delay))
            now += delay
        }
        assertFalse(session.planReconnect(now))
        assertEquals(LiveConnection.STOPPED, session.connection)
    }

    @Test
    fun `LiveSession retries uploads three times, waiting longer when rate-limited`() {
        val session = LiveSession(0)
        assertTrue(session.uploadFailed(10_000, retryable = true, rateLimited = true))
        assertEquals(25_000, session.nextUploadAt)
        assertTrue(session.uploadFailed(25_000, retryable = true))
        assertEquals(35_000, session.nextUploadAt)
        assertTrue(session.uploadFailed(35_000, retryable = true))
        assertEquals(55_000, session.nextUploadAt)
        assertFalse(session.uploadFailed(55_000, retryable = true))
        assertFalse(session.activeAt(55_000))

        val fresh = LiveSession(0)
        fresh.uploadFailed(1_000, retryable = true)
        fresh.uploadSucceeded(6_000, 4)
        assertEquals(0, fresh.uploadFailures)
        assertFalse(fresh.uploadFailed(7_000, retryable = false))
    }

    @Test
    fun `LiveCapturePolicy starts consent only parked and holds it while moving`() {
        val policy = LiveCapturePolicy()
        policy.update("MOVING", true)
        assertFalse(policy.consent)
        policy.update("PARKED", true)
        assertTrue(policy.begin())
        policy.update("MOVING", true)
        assertTrue(policy.captureAllowed && policy.canDisplayLive)
        assertFalse(policy.begin())
        policy.update("ELSEWHERE", true)
        assertEquals("UNKNOWN", policy.viewState)
        assertFalse(policy.canDisplayLive)
        policy.update("PARKED", false)
        assertFalse(policy.captureAllowed)
    }

    @Test
    fun `freshLiveFrames keeps frames up to five seconds old on both clocks`() {
        val frames = listOf(0L, 5_000L, 10_000L, 11_000L).map { LiveFrame(it, it, reading) } + LiveFrame(4_000, 10_000, reading)
        assertEquals(listOf(5_000L, 10_000L), freshLiveFrames(frames, 10_000, 10_000).map { it.wallTimeMs })
    }

    @Test
    fun `ReadyAssetPolicy serves only its files and fonts on the app-assets origin`() {
        val base = "https://appassets.androidplatform.net/ready/"
        assertEquals("index.html", ReadyAssetPolicy.path(base + "index.html"))
        assertEquals("assets/icons/sprite.svg", ReadyAssetPolicy.path(base + "assets/icons/sprite.svg"))
        assertEquals("assets/fonts/manrope-latin-ext-700-normal.woff2", ReadyAssetPolicy.path(base + "assets/fonts/manrope-latin-ext-700-normal.woff2"))
        for (refused in listOf(
            "http://appassets.androidplatform.net/ready/index.html",
            "https://evil.example/ready/index.html",
            "https://appassets.androidplatform.net:444/ready/index.html",
            "https://user@appassets.androidplatform.net/ready/index.html",
            "https://appassets.androidplatform.net/ready/index.html?x=1",
            "https://appassets.androidplatform.net/ready/%69ndex.html",
            "https://appassets.androidplatform.net/index.html",
            base + "assets/fonts/manrope-latin-900-normal.woff2",
            base + "secret.html",
        )) assertNull(refused, ReadyAssetPolicy.path(refused))
    }
}
