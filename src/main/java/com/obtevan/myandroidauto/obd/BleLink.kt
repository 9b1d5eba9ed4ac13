/*
 * Turns a Bluetooth LE GATT connection into an input and output stream pair wrapped in ObdPipe.
 * open() starts connectGatt and blocks on the ready latch while the callback chain runs: connect,
 * request a larger MTU, discover services, pick a write and notify characteristic pair, then
 * enable notifications through the CCCD descriptor. ready is released when the descriptor write
 * completes, when there is no descriptor, on a failure, or on disconnect, and failure holds the
 * reason open() reports. Incoming notifications are copied into input. Outgoing writes are cut
 * into chunkSize pieces, and each piece waits for onCharacteristicWrite before the next is sent.
 */
package com.obtevan.myandroidauto.obd

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Bridges a Bluetooth Low Energy UART-style OBD adapter to a plain byte stream.
 *
 * The services are discovered and a writable characteristic plus a notifiable one are picked.
 * Known layouts are tried first; anything else falls back to "first characteristic that can be
 * written + first that can be notified/indicated" within one service.
 */
class BleLink(private val context: Context, private val device: BluetoothDevice) : Closeable {

    /**
     * Filled from the GATT callback thread and handed to ObdPipe as its input.
     */
    private val input = QueueInputStream()
    /**
     * Counts down only once, so any later countDown calls after setup have no effect.
     */
    private val ready = CountDownLatch(1)
    /**
     * Volatile because it is set on the callback thread and read by open() after the latch
     * returns.
     */
    @Volatile private var failure: String? = null
    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    /** Counted down on each onCharacteristicWrite so chunked writes are paced. */
    @Volatile private var writeDone = CountDownLatch(1)
    /**
     * Stays 20 unless onMtuChanged reports a larger MTU.
     */
    @Volatile private var chunkSize = 20

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Ask for a bigger MTU first; discover right away if the request can't be sent.
                    if (!g.requestMtu(185)) g.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // The elvis keeps an earlier, more specific reason, such as a missing serial
                    // service.
                    failure = failure ?: "Bluetooth LE adapter disconnected"
                    input.closed = true
                    ready.countDown()
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) {
            // An MTU of 185 gives 182-byte chunks, and any MTU below 23 still gives 20. Discovery
            // starts only here on the MTU path, so the chunk size is settled before the pipe
            // exists.
            chunkSize = (newMtu - 3).coerceAtLeast(20)
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // With no usable pair, the failure is recorded and open() wakes, closes the link and
            // throws.
            val pair = findUartPair(g) ?: run {
                failure = "this Bluetooth LE device has no OBD (serial) service"
                ready.countDown()
                return
            }
            writeChar = pair.first
            val notify = pair.second
            g.setCharacteristicNotification(notify, true)
            val cccd = notify.getDescriptor(CCCD)
            // Without a CCCD, setup finishes with notifications enabled only on the local side.
            if (cccd == null) {
                ready.countDown()
                return
            }
            // Notify is chosen whenever the characteristic supports it, and indicate only
            // otherwise.
            val enable = if (notify.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(cccd, enable)
            } else {
                @Suppress("DEPRECATION") run { cccd.value = enable; g.writeDescriptor(cccd) }
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // The descriptor write ends setup whatever its status.
            ready.countDown()
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            writeDone.countDown()
        }

        // API 33+ delivers the payload here…
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            input.push(value.copyOf())
        }

        // …older platforms deliver it here.
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // On API 33 and above this overload pushes nothing, so only the three-argument version
            // feeds input.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                c.value?.let { input.push(it.copyOf()) }
            }
        }
    }

    private val output = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(bytes: ByteArray, off: Int, len: Int) {
            // Throws once close() has cleared gatt, or when setup never chose a write
            // characteristic.
            val g = gatt ?: throw IOException("not connected")
            val c = writeChar ?: throw IOException("not connected")
            // Write-without-response is used whenever the characteristic supports it.
            val writeType = if (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            else
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            var pos = off
            while (pos < off + len) {
                // Chunks are at most chunkSize bytes. With 50 bytes and chunkSize 20 they are 20, 20 and 10.
                val end = minOf(off + len, pos + chunkSize)
                val chunk = bytes.copyOfRange(pos, end)
                // A fresh latch is made before the write starts, so the callback for this chunk
                // counts down the latch that is awaited below.
                writeDone = CountDownLatch(1)
                val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The API 33 call returns a status code, while the older call returns a
                    // boolean.
                    g.writeCharacteristic(c, chunk, writeType) == BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION") run {
                        c.value = chunk; c.writeType = writeType; g.writeCharacteristic(c)
                    }
                }
                if (!started) throw IOException("Bluetooth LE write failed")
                // Wait for the write callback before sending the next chunk.
                writeDone.await(2, TimeUnit.SECONDS)
                pos = end
            }
        }
    }

    /** Connects, resolves the UART pair, and returns a live [ObdPipe]. Throws on failure. */
    @SuppressLint("MissingPermission")
    @Throws(IOException::class, InterruptedException::class)
    fun open(): ObdPipe {
        // Connects directly, without autoConnect, over the LE transport.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        if (!ready.await(15, TimeUnit.SECONDS)) {
            close()
            throw IOException("Bluetooth LE adapter did not answer")
        }
        // A recorded failure is reported only after close(), so the connection is never left open.
        failure?.let { msg -> close(); throw IOException(msg) }
        return ObdPipe(input, output, this)
    }

    override fun close() {
        input.closed = true
        // Errors from disconnect or close are ignored, and gatt is cleared so a second close does
        // nothing.
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        gatt = null
    }

    @SuppressLint("MissingPermission")
    private fun findUartPair(g: BluetoothGatt): Pair<BluetoothGattCharacteristic, BluetoothGattCharacteristic>? {
        // 1) Known layouts.
        for ((svc, w, n) in KNOWN) {
            val s = g.getService(svc) ?: continue
            val wc = s.getCharacteristic(w) ?: continue
            val nc = s.getCharacteristic(n) ?: continue
            return wc to nc
        }
        // 2) Generic fallback: first writable characteristic + first notifying one.
        for (s in g.services) {
            val wc = s.characteristics.firstOrNull {
                it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
            } ?: continue
            val nc = s.characteristics.firstOrNull {
                it.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                    BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
            } ?: continue
            return wc to nc
        }
        // A null result makes onServicesDiscovered record a failure.
        return null
    }

    companion object {
        /**
         * The descriptor looked up on the notifying characteristic to switch notifications or
         * indications on.
         */
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private fun u(s: String) = UUID.fromString(s)

        /** Known (service, write-characteristic, notify-characteristic) layouts. */
        private val KNOWN: List<Triple<UUID, UUID, UUID>> = listOf(
            Triple(u("0000ffe0-0000-1000-8000-00805f9b34fb"),
                   u("0000ffe1-0000-1000-8000-00805f9b34fb"),
                   u("0000ffe1-0000-1000-8000-00805f9b34fb")),
            Triple(u("0000fff0-0000-1000-8000-00805f9b34fb"),
                   u("0000fff2-0000-1000-8000-00805f9b34fb"),
                   u("0000fff1-0000-1000-8000-00805f9b34fb")),
            // Nordic UART.
            Triple(u("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
                   u("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                   u("6e400003-b5a3-f393-e0a9-e50e24dcca9e")),
            Triple(u("e7810a71-73ae-499d-8c15-faa9aef0c3f2"),
                   u("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f"),
                   u("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f")),
            Triple(u("000018f0-0000-1000-8000-00805f9b34fb"),
                   u("00002af1-0000-1000-8000-00805f9b34fb"),
                   u("00002af0-0000-1000-8000-00805f9b34fb")),
        )
    }
}
