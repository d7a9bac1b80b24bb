/*
 * Stand-in for the USB breathalyzer (a device), on Robolectric's USB shadows: a CDC-ACM device for the USB
 * manager whose connection (the shadow [Прибор.Провод], named in @Config(shadows)) answers on the wire what
 * Алкотестер sends and parses. It hears and answers only at the baud rate it is set to.
 *   $RECALL -> $U/M,V/2.1,L/<threshold in hundredths of mg/l>
 *   $START  -> $WAIT, then $STANBY
 *   a breath the run gives -> $TRIGGER, $BREATH, $RESULT,<reading with a decimal comma>[-HIGH at the threshold]
 *   a weak breath -> $TRIGGER, $FLOW,ERR
 */
package stubs

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

class Прибор(private val скорость: Int = 4800, private val порог: Int = 20) {
    private val принятое = StringBuilder()
    @Volatile private var линия = 0
    @Volatile private var подключён = false
    @Volatile private var провод: Провод? = null

    val устройство: UsbDevice = UsbDevice.Builder(
        "/dev/bus/usb/001/002", 0x0483, 0x5740, UsbConstants.USB_CLASS_COMM, 0, 0, "stand-in", "breathalyzer", "2.1",
        arrayOf(UsbConfiguration(1, "cdc", 0x80, 50).apply {
            setInterfaces(arrayOf(
                UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1),
                UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
                    setEndpoints(arrayOf(
                        UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                        UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    ))
                },
            ))
        }),
        "0001", false, false, false, false, false,
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = "0001"
    })

    /** Plugs it in, with the app's permission granted. */
    fun подключить(контекст: Context) {
        подключён = true
        включённый = this
        shadowOf(контекст.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(устройство, true)
        контекст.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, устройство))
    }

    fun отключить(контекст: Context) {
        подключён = false
        включённый = null
        shadowOf(контекст.getSystemService(UsbManager::class.java)).removeUsbDevice(устройство)
        контекст.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, устройство))
    }

    /** A breath that gives this reading in mg/l. */
    fun подуть(показание: Double) {
        val значение = String.format(Locale.ROOT, "%.2f", показание).replace('.', ',')
        val высокое = Math.round(показание * 100) >= порог
        ответить("\$TRIGGER", "\$BREATH", "\$RESULT,$значение" + if (высокое) "-HIGH" else "")
    }

    fun подутьСлабо() = ответить("\$TRIGGER", "\$FLOW,ERR")

    private fun принять(байты: ByteArray) {
        if (линия != скорость) return // at another rate its bytes are noise to the device
        принятое.append(String(байты, Charsets.US_ASCII))
        while (true) {
            val конец = принятое.indexOf("\n")
            if (конец < 0) break
            val команда = принятое.substring(0, конец).trim()
            принятое.delete(0, конец + 1)
            when (команда) {
                "\$RECALL" -> ответить("\$U/M,V/2.1,L/$порог")
                "\$START" -> ответить("\$WAIT", "\$STANBY")
            }
        }
    }

    private fun ответить(vararg строки: String) {
        if (линия != скорость) return
        строки.forEach { провод?.ответы?.put("$it\r\n".toByteArray(Charsets.US_ASCII)) }
    }

    /** A connection's wire, to the device that was plugged in when it was opened; the device answers on the newest. */
    @Implements(UsbDeviceConnection::class)
    class Провод : ShadowUsbDeviceConnection() {
        private val прибор = включённый?.also { it.провод = this }
        internal val ответы = LinkedBlockingDeque<ByteArray>()

        @Implementation
        override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
            val прибор = прибор?.takeIf { it.подключён } ?: return -1
            if (request == SET_LINE_CODING && buffer != null) прибор.линия = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).int
            return length
        }

        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
            bulkTransfer(endpoint, buffer, 0, length, timeout)

        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            val прибор = прибор?.takeIf { it.подключён } ?: return -1
            if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                прибор.принять(buffer.copyOfRange(offset, offset + length))
                return length
            }
            val кусок = ответы.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
            val взято = minOf(length, кусок.size)
            кусок.copyInto(buffer, offset, 0, взято)
            if (взято < кусок.size) ответы.offerFirst(кусок.copyOfRange(взято, кусок.size))
            return взято
        }
    }

    companion object {
        private const val SET_LINE_CODING = 0x20
        @Volatile private var включённый: Прибор? = null
    }
}
