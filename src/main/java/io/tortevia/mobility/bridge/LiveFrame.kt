/*
 * Wall-clock time is sent to the UI, and elapsed time ages the frame.
 */
package io.tortevia.mobility.bridge

data class LiveFrame(val wallTimeMs: Long, val elapsedMs: Long, val reading: HeartRateReading)
