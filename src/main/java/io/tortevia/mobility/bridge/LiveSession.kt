/*
 * Tracks one live heart-rate stream: its connection state, a small sample queue and the upload
 * schedule, all driven by caller-supplied elapsed `now` and wall-clock times. The connection goes
 * from CONNECTING to STREAMING on the first reading. When needsReconnect reports a stall,
 * planReconnect moves it to RETRY_WAIT, and beginRetry returns it to CONNECTING once the backoff
 * time passes. STOPPED is final because stop clears running, which makes activeAt false from then
 * on. takeFreshFrames drains the queue at most every five seconds, and uploadSucceeded or
 * uploadFailed then reschedule the next drain.
 */
package io.tortevia.mobility.bridge

import kotlin.collections.ArrayDeque

/**
 * Live heart-rate session state. Only one sample per second is retained, and
 * each upload carries only frames whose elapsed and wall-clock ages are both
 * within five seconds.
 */
class LiveSession(private val startedAt: Long) {
    /**
     * Holds at most the ten newest frames; it is cleared on reconnect, on stop and on each drain.
     */
    private val pending = ArrayDeque<LiveFrame>()
    /**
     * Start of the current connection attempt; needsReconnect gives CONNECTING 15 seconds from
     * this point.
     */
    private var attemptAt = startedAt
    var lastReceivedAt: Long? = null
        private set
    private var sampledAt: Long? = null
    var nextConnectionAt: Long? = null
        private set
    private var stableSince: Long? = null
    var connection = LiveConnection.CONNECTING
        private set
    var reconnects = 0
        private set
    var receivedSamples = 0
        private set
    var acceptedSamples = 0
        private set
    var nextUploadAt = startedAt + 5_000
        private set
    var uploadFailures = 0
        private set
    private var running = true

    val queuedSamples: Int get() = pending.size
    fun elapsedMs(now: Long): Long = (now - startedAt).coerceAtLeast(0)
    fun activeAt(now: Long): Boolean = running && now >= startedAt

    fun receive(now: Long, wallTime: Long, reading: HeartRateReading): Boolean {
        // Readings that arrive while waiting to retry are dropped, and the method returns false.
        if (!activeAt(now) || connection == LiveConnection.RETRY_WAIT) return false
        if (connection != LiveConnection.STREAMING) {
            stableSince = now
        } else if (lastReceivedAt?.let { now - it >= 15_000 } == true) {
            // A gap of 15 seconds or more restarts the stability window.
            stableSince = now
        }
        connection = LiveConnection.STREAMING
        // After 30 seconds of steady streaming the reconnect budget resets; e.g. stableSince
        // 10_000 and now 40_000 sets reconnects to 0.
        if (stableSince?.let { now - it >= 30_000 } == true) reconnects = 0
        lastReceivedAt = now
        val previous = sampledAt
        // A reading within one second of the last sampled one still counts as liveness but is not
        // queued; with sampledAt 1_000, a reading at 1_900 is skipped and one at 2_000 is queued.
        if (previous != null && now - previous < 1_000) return true
        sampledAt = now
        receivedSamples++
        pending.addLast(LiveFrame(wallTime, now, reading))
        while (pending.size > 10) pending.removeFirst()
        return true
    }

    fun needsReconnect(now: Long): Boolean = when {
        !activeAt(now) -> false
        connection == LiveConnection.CONNECTING -> now - attemptAt >= 15_000
        // Streaming with no reading in the last 15 seconds, or with no reading at all, needs a
        // reconnect.
        connection == LiveConnection.STREAMING -> lastReceivedAt?.let { now - it < 15_000 } != true
        else -> false
    }

    fun planReconnect(now: Long): Boolean {
        if (!activeAt(now) || connection == LiveConnection.RETRY_WAIT) return false
        pending.clear()
        lastReceivedAt = null
        stableSince = null
        // The fourth consecutive plan stops the session instead of scheduling another retry.
        if (reconnects >= 3) {
            stop()
            return false
        }
        reconnects++
        nextConnectionAt = now + longArrayOf(2_000, 4_000, 8_000)[reconnects - 1]
        connection = LiveConnection.RETRY_WAIT
        return true
    }

    fun beginRetry(now: Long): Boolean {
        if (!activeAt(now) || connection != LiveConnection.RETRY_WAIT) return false
        // A null retry time is never reached.
        if (now < (nextConnectionAt ?: Long.MAX_VALUE)) return false
        attemptAt = now
        nextConnectionAt = null
        connection = LiveConnection.CONNECTING
        return true
    }

    fun takeFreshFrames(now: Long, wallTime: Long): List<LiveFrame> {
        if (!activeAt(now) || connection != LiveConnection.STREAMING || now < nextUploadAt) {
            return emptyList()
        }
        val fresh = freshLiveFrames(pending, now, wallTime)
        // The whole queue is cleared, including frames that failed the freshness check.
        pending.clear()
        nextUploadAt = now + 5_000
        return fresh
    }

    fun uploadSucceeded(now: Long, count: Int) {
        if (!activeAt(now)) return
        acceptedSamples += count
        uploadFailures = 0
        nextUploadAt = now + 5_000
    }

    fun uploadFailed(now: Long, retryable: Boolean, rateLimited: Boolean = false): Boolean {
        // A non-retryable error, or a fourth consecutive failure, stops the session.
        if (!activeAt(now) || !retryable || uploadFailures >= 3) {
            stop()
            return false
        }
        uploadFailures++
        val base = longArrayOf(5_000, 10_000, 20_000)[uploadFailures - 1]
        // A rate-limited failure waits at least 15 s, so the first waits 15_000 instead of 5_000
        // and the third stays at 20_000.
        nextUploadAt = now + if (rateLimited) maxOf(15_000, base) else base
        return true
    }

    fun stop() {
        running = false
        connection = LiveConnection.STOPPED
        pending.clear()
        lastReceivedAt = null
        nextConnectionAt = null
    }
}
