/*
 * Plain JVM tests of PolarCapture's recording rules. The first test runs a session from packets
 * and ECG samples through finish() and clear(). The second checks each input the capture refuses
 * and the exception type it throws.
 */
package io.tortevia.mobility.bridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class PolarCaptureTest {
    /**
     * Each packet is at the given time with 72 bpm and, by default, one RR of 800.
     */
    private fun packet(at: Long, rr: List<Int> = listOf(800), rrAvailable: Boolean = true) = HrPacket(at, 72, rr, rrAvailable, true)

    @Test
    fun `a session of packets and ECG samples finishes with its duration`() {
        val capture = PolarCapture(ecgAllowed = true)
        capture.add(packet(0))
        capture.add(packet(1_000))
        capture.addEcg(0, 120)
        capture.addEcg(8_000_000, -340)
        // After packets at 0 and 1_000, finish(2_000) gives a duration of 2_000. Any add() after
        // finish throws IllegalStateException.
        capture.finish(2_000)
        assertEquals(2_000L, capture.durationMs)
        assertEquals(2, capture.packets().size)
        assertEquals(listOf(120, -340), capture.ecg())
        assertThrows(IllegalStateException::class.java) { capture.add(packet(1_500)) }
        capture.clear()
        assertNull(capture.durationMs)
        assertEquals(0, capture.packets().size + capture.ecg().size)
    }

    @Test
    fun `limits refuse as written`() {
        val capture = PolarCapture()
        capture.add(packet(500))
        // Packets must not go back in time: 400 after 500 is refused.
        assertThrows(IllegalArgumentException::class.java) { capture.add(packet(400)) }
        // rrAvailable = false with the default RR list [800] is refused; the same packet with an
        // empty list is accepted.
        assertThrows(IllegalArgumentException::class.java) { capture.add(packet(600, rrAvailable = false)) }
        capture.add(packet(600, rr = emptyList(), rrAvailable = false))
        // The default capture is built without ecgAllowed, so ECG samples throw
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { capture.addEcg(0, 1) }
        // The last packet is at 600. finish(599) and finish(999) are both refused, and so is
        // finish(1_000) on a capture with no packets.
        assertThrows(IllegalArgumentException::class.java) { capture.finish(999) }
        assertThrows(IllegalArgumentException::class.java) { capture.finish(599) }
        assertThrows(IllegalArgumentException::class.java) { PolarCapture().finish(1_000) }

        val ecg = PolarCapture(ecgAllowed = true)
        ecg.addEcg(0, 1)
        ecg.addEcg(8_000_000, 2)
        // The sample at 30_000_000 drops both earlier ones. In the first test, the sample at
        // 8_000_000 kept the one at 0.
        ecg.addEcg(30_000_000, 3)
        assertEquals(listOf(3), ecg.ecg())
        assertThrows(IllegalArgumentException::class.java) { ecg.addEcg(38_000_000, 40_000) }
    }
}
