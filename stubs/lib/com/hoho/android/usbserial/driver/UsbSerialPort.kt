/*
 * Stand-in for the usb-serial-for-android library, which Maven Central does not serve: a CDC-ACM serial port.
 * The control interface takes the line coding and the DTR/RTS lines by class requests; data goes by bulk
 * transfers on the data interface.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException

class UsbSerialPort(val driver: UsbSerialDriver) {
    private var connection: UsbDeviceConnection? = null
    private lateinit var control: UsbInterface
    private lateinit var data: UsbInterface
    private lateinit var input: UsbEndpoint
    private lateinit var output: UsbEndpoint
    private var lines = 0

    fun open(connection: UsbDeviceConnection) {
        if (this.connection != null) throw IOException("already open")
        val interfaces = driver.device.interfaces()
        data = interfaces.first { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA }
        control = interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM } ?: data
        for (claimed in setOf(control, data)) {
            if (!connection.claimInterface(claimed, true)) throw IOException("could not claim interface ${claimed.id}")
        }
        val bulk = (0 until data.endpointCount).map(data::getEndpoint).filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
        input = bulk.first { it.direction == UsbConstants.USB_DIR_IN }
        output = bulk.first { it.direction == UsbConstants.USB_DIR_OUT }
        this.connection = connection
    }

    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        val stop: Byte = if (stopBits == STOPBITS_1) 0 else 2
        val coding = byteArrayOf(
            baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
            stop, parity.toByte(), dataBits.toByte(),
        )
        classRequest(SET_LINE_CODING, 0, coding)
    }

    fun setDTR(value: Boolean) = setLine(1, value)

    fun setRTS(value: Boolean) = setLine(2, value)

    private fun setLine(bit: Int, on: Boolean) {
        lines = if (on) lines or bit else lines and bit.inv()
        classRequest(SET_CONTROL_LINE_STATE, lines, null)
    }

    private fun classRequest(request: Int, value: Int, buffer: ByteArray?) {
        val sent = open().controlTransfer(REQUEST_TYPE, request, value, control.id, buffer, buffer?.size ?: 0, TIMEOUT)
        if (sent < 0) throw IOException("control request $request failed")
    }

    fun write(src: ByteArray, timeout: Int) {
        var offset = 0
        while (offset < src.size) {
            val sent = open().bulkTransfer(output, src, offset, src.size - offset, timeout)
            if (sent <= 0) throw IOException("write failed after $offset of ${src.size} bytes")
            offset += sent
        }
    }

    /** Up to dest.size bytes into dest; 0 when nothing came within the timeout. */
    fun read(dest: ByteArray, timeout: Int): Int {
        val started = System.nanoTime()
        val read = open().bulkTransfer(input, dest, dest.size, timeout)
        // the platform answers -1 both for a timeout and for a failure: one well before the timeout is a failure
        if (read < 0 && System.nanoTime() - started < timeout * 500_000L) throw IOException("connection lost")
        return maxOf(read, 0)
    }

    fun close() {
        val open = connection ?: throw IOException("already closed")
        connection = null
        for (claimed in setOf(control, data)) open.releaseInterface(claimed)
        open.close()
    }

    private fun open() = connection ?: throw IOException("port not open")

    companion object {
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
        private const val REQUEST_TYPE = UsbConstants.USB_TYPE_CLASS or 0x01 // class request to an interface, host to device
        private const val SET_LINE_CODING = 0x20
        private const val SET_CONTROL_LINE_STATE = 0x22
        private const val TIMEOUT = 1000
    }
}
