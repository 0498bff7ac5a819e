/*
 * Collects one recording session: heart-rate packets with their RR intervals and, when ecgAllowed,
 * a rolling window of ECG samples. add, addEcg and finish throw once finish has set durationMs.
 * clear reopens the session but keeps sessionId and startedAt.
 */
package io.tortevia.mobility.bridge

import java.time.Instant
import java.util.ArrayDeque
import java.util.UUID

class PolarCapture(
    val startedAt: Instant = Instant.now(),
    val ecgAllowed: Boolean = false,
) {
    /** Oturuma ait, rastgele üretilen tanımlayıcı. */
    val sessionId: String = UUID.randomUUID().toString()
    private val records = mutableListOf<HrPacket>()
    // Son 1300 EKG örneğini tutan kuyruk.
    private val waveform = ArrayDeque<Int>()
    private var lastEcgTimestamp: Long? = null
    var durationMs: Long? = null
        private set

    fun packets(): List<HrPacket> = records.toList()
    fun ecg(): List<Int> = waveform.toList()

    fun add(packet: HrPacket) {
        check(durationMs == null)
        // Packet times must lie within 0–180 s and never go backwards; equal times pass. At most
        // 600 packets are accepted.
        require(packet.atMs in 0..180_000 && packet.atMs >= (records.lastOrNull()?.atMs ?: 0L))
        require(
            records.size < 600 &&
                packet.hr in 0..300 &&
                packet.rrMs.size <= 20 &&
                packet.rrMs.all { it in 0..10_000 } &&
                (packet.rrAvailable || packet.rrMs.isEmpty()),
        )
        // The RR list is copied, so later changes to the caller's list do not alter stored
        // packets.
        records += packet.copy(rrMs = packet.rrMs.toList())
    }

    fun addEcg(timestampNs: Long, microvolts: Int) {
        check(durationMs == null && ecgAllowed)
        // Samples must fit a signed 16-bit value, −32768 to 32767.
        require(timestampNs >= 0 && microvolts in Short.MIN_VALUE..Short.MAX_VALUE)
        // Ardışık örnekler arası süre 6–10 ms dışındaysa dalga formu sürekliliği bozulmuştur; tampon sıfırlanır.
        lastEcgTimestamp?.let { previous ->
            if (timestampNs - previous !in 6_000_000L..10_000_000L) waveform.clear()
        }
        lastEcgTimestamp = timestampNs
        waveform.addLast(microvolts)
        // Drops the oldest samples so that no more than 1300 are kept.
        while (waveform.size > 1300) waveform.removeFirst()
    }

    /** EKG tamponunu ve son zaman damgasını sıfırlar. */
    fun clearEcg() { waveform.clear(); lastEcgTimestamp = null }

    fun finish(elapsedMs: Long) {
        check(durationMs == null)
        // Needs a duration of 1–180 s, at least one packet, and a last packet time no later than
        // elapsedMs.
        require(elapsedMs in 1_000..180_000 && records.isNotEmpty() && records.last().atMs <= elapsedMs)
        durationMs = elapsedMs
    }

    fun clear() { records.clear(); clearEcg(); durationMs = null }
}
