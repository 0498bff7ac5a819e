/*
 * Decoded bpm plus contact: true or false when the sensor reports contact, null when it does not
 * support it.
 */
package io.tortevia.mobility.bridge

data class HeartRateReading(val bpm: Int, val contact: Boolean?)
