/*
 * Stand-in for the usb-serial-for-android library, which Maven Central does not serve: the members the app
 * calls, with one working driver, a CDC-ACM port over the platform's UsbDeviceConnection.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

class UsbSerialProber {
    /** A driver for each attached device that has a CDC data interface. */
    fun findAllDrivers(manager: UsbManager): List<UsbSerialDriver> =
        manager.deviceList.values
            .filter { device -> device.interfaces().any { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA } }
            .map(::UsbSerialDriver)

    companion object {
        @JvmStatic
        fun getDefaultProber() = UsbSerialProber()
    }
}

internal fun UsbDevice.interfaces() = (0 until interfaceCount).map(::getInterface)

class UsbSerialDriver(val device: UsbDevice) {
    val ports: List<UsbSerialPort> = listOf(UsbSerialPort(this))
}
