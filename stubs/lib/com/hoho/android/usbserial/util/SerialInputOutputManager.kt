/*
 * Stand-in for the usb-serial-for-android library, which Maven Central does not serve: reads a port on the
 * thread that runs it and hands what comes to the listener, until stopped or the port fails.
 */
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort

class SerialInputOutputManager(private val port: UsbSerialPort, private val listener: Listener) : Runnable {
    interface Listener {
        fun onNewData(data: ByteArray)
        fun onRunError(e: Exception)
    }

    @Volatile private var running = true

    override fun run() {
        val buffer = ByteArray(4096)
        try {
            while (running) {
                val read = port.read(buffer, 200)
                if (read > 0 && running) listener.onNewData(buffer.copyOf(read))
            }
        } catch (e: Exception) {
            if (running) listener.onRunError(e)
        }
    }

    fun stop() {
        running = false
    }
}
