/*
 * Holds a packet's timestamp, heart rate, RR intervals, RR availability flag and contact status.
 */
package io.tortevia.mobility.bridge

data class HrPacket(val atMs: Long, val hr: Int, val rrMs: List<Int>, val rrAvailable: Boolean, val contact: Boolean?)
