package io.tortevia.mobility.bridge

import java.util.UUID
import kotlinx.coroutines.sync.Mutex

private val HR_SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")

private val HR_MEASUREMENT: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")

private val HR_CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * There is one lock per process, so live uploads run one at a time.
 */
private val LIVE_UPLOAD_LOCK = Mutex()
