/*
 * Keeps frames whose age on both the elapsed clock and the wall clock is between zero and five
 * seconds inclusive.
 */
@file:JvmName("LiveSessionKt")

package io.tortevia.mobility.bridge

fun freshLiveFrames(
    frames: Collection<LiveFrame>,
    elapsedMs: Long,
    wallTimeMs: Long,
): List<LiveFrame> = frames.filter { frame ->
    val elapsedAge = elapsedMs - frame.elapsedMs
    val wallAge = wallTimeMs - frame.wallTimeMs
    elapsedAge in 0L..5_000L && wallAge in 0L..5_000L
}
