package io.tortevia.mobility.bridge

private fun unsignedByteAt(bs: ByteArray, i: Int): Int = bs[i].toInt() and 0xFF

fun decodeHeartRate(bytes: ByteArray): HeartRateReading? {
    if (bytes.size < 2) return null
    val flags = unsignedByteAt(bytes, 0)

    // Reserved flag bits must be clear
    if (flags and 0xE0 != 0) return null

    var pos = 1
    // Bit 0: heart rate value is 16-bit instead of 8-bit
    val bpm = if (flags and 0x01 != 0) {
        if (bytes.size < 3) return null
        pos = 3
        unsignedByteAt(bytes, 1) or (unsignedByteAt(bytes, 2) shl 8)
    } else {
        pos = 2
        unsignedByteAt(bytes, 1)
    }

    // Rates outside 20..300 bpm are treated as corrupt and dropped.
    if (bpm !in 20..300) return null

    // Bit 3: energy expended field present
    if (flags and 0x08 != 0) {
        pos += 2
    }
    // Rejects a packet cut off inside the energy field. For example, flags 0x08 with 3 bytes gives
    // pos 4.
    if (bytes.size < pos) return null

    // Bit 4: remaining bytes are 16-bit RR intervals
    val rest = bytes.size - pos
    if (flags and 0x10 != 0) {
        // RR data must be whole 16-bit values: 2 trailing bytes pass, 3 fail.
        if (rest < 2 || rest % 2 != 0) return null
    } else {
        if (rest != 0) return null
    }

    // Bit 2: contact status supported, bit 1: contact detected
    val contact = if (flags and 0x04 != 0) flags and 0x02 != 0 else null
    return HeartRateReading(bpm, contact)
}
