// Stand-in for a Bluetooth LE heart-rate sensor, played over Robolectric's Bluetooth shadows: it
// advertises the heart-rate service, takes the app's connection, offers the service, its
// measurement characteristic and that characteristic's CCCD on discovery, and notifies
// measurements in the standard Heart Rate Measurement format.
package io.tortevia.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.SystemClock
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class HeartRateSensor(context: Context, val address: String, private val name: String) {
    private val adapter = context.getSystemService(BluetoothManager::class.java).adapter
    val device = adapter.getRemoteDevice(address)
    private val measurement = BluetoothGattCharacteristic(
        MEASUREMENT,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        0,
    ).apply { addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)) }
    private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(measurement)
    }

    /** The connection the app opened last, if any. */
    val gatt: BluetoothGatt? get() = shadowOf(device).bluetoothGatts.lastOrNull()

    /**
     * Advertises flags, the heart-rate service UUID and the complete local name; scans that start
     * from now on find it.
     */
    fun advertise() {
        val label = name.toByteArray()
        val record = byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18, (label.size + 1).toByte(), 0x09) + label
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos())
        shadowOf(adapter.bluetoothLeScanner).addScanResult(result)
    }

    /** Takes the app's connection; its service discovery then finds the heart-rate service. */
    fun accept() {
        val connection = checkNotNull(gatt) { "the app has not connected" }
        shadowOf(connection).addDiscoverableService(service)
        shadowOf(connection).allowCharacteristicNotification(measurement)
        shadowOf(connection).notifyConnection(address)
    }

    /**
     * Notifies one measurement: flags, then the bpm in 8 or 16 bits and RR intervals in 1/1024 s.
     */
    fun measure(bpm: Int, contact: Boolean? = true, sixteenBit: Boolean = false, rr: List<Int> = emptyList()) {
        var flags = 0
        if (sixteenBit) flags = flags or 0x01
        if (contact != null) flags = flags or 0x04 or (if (contact) 0x02 else 0)
        if (rr.isNotEmpty()) flags = flags or 0x10
        val bytes = mutableListOf(flags.toByte(), bpm.toByte())
        if (sixteenBit) bytes += (bpm shr 8).toByte()
        rr.forEach { bytes += it.toByte(); bytes += (it shr 8).toByte() }
        val connection = checkNotNull(gatt)
        shadowOf(connection).gattCallback.onCharacteristicChanged(connection, measurement, bytes.toByteArray())
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val MEASUREMENT: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
