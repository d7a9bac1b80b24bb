/*
 * Drives a breathalyzer attached as a USB serial device and turns its "$"-prefixed text lines into
 * a small string state machine whose state, reason and threshold are pushed to сообщить as JSON.
 * начать registers a receiver for permission, attach and detach broadcasts and calls connect.
 * connect opens the first driver's first port, sends $RECALL and then $START, and arms a 5 s check
 * that steps through the baud rates. Reads arrive on readExecutor and writes leave on
 * writeExecutor, while incoming data and reader errors are posted to the main looper for parsing
 * and state changes. тест sets waiting, which widens what notifyState reports and lets a result,
 * flow error or timeout act on the request; закончить tears everything down.
 */
package ru.zenvonex.prohodnaya

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager

import java.util.concurrent.Executors

import org.json.JSONObject

// Связь с алкотестером через USB-серийный порт: подбор скорости, разбор строк прибора и сообщения о состоянии.
class Алкотестер(
    private val контекст: Context,
    private val сообщить: (JSONObject) -> Unit
) : SerialInputOutputManager.Listener {
    companion object {
        private const val TAG = "алкотестер"
        private const val PERMISSION_ACTION = "ru.zenvonex.prohodnaya.USB_PERMISSION"
        /**
         * Tried in this order. baudIndex points into it and is kept across reconnects, so a later
         * connect reuses the last rate tried unless checkBaud has wrapped it back to 0.
         */
        private val BAUD_RATES = intArrayOf(4800, 9600, 19200)
    }

    private val usbManager = контекст.getSystemService(Context.USB_SERVICE) as UsbManager
    private val handler = Handler(Looper.getMainLooper())
    private val readExecutor = Executors.newSingleThreadExecutor()
    /**
     * The reader runs SerialInputOutputManager's loop, which holds its thread until stopped, so
     * writes get their own single thread and go out in submission order.
     */
    private val writeExecutor = Executors.newSingleThreadExecutor()

    private var port: UsbSerialPort? = null
    private var ioManager: SerialInputOutputManager? = null
    private var baudIndex = 0
    /**
     * Reset on each open and set by parse; checkBaud reads it to decide whether the current rate
     * got any reply.
     */
    private var answered = false

    @Volatile var состояние = "нет"; private set
    @Volatile var почему: String? = "прибор не подключён"; private set
    @Volatile var порог: String? = null; private set
    /**
     * Set by тест and cleared by отменить or a delivered result; a flow error, $END or $TIME,OUT
     * leaves it set.
     */
    @Volatile private var waiting = false
    /**
     * Holds a partial line between onNewData chunks and is touched only on the main looper.
     */
    private val buffer = StringBuilder()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                // connect returns early if a port is already open, so repeated attach or
                // permission broadcasts do no harm. A denied permission is not asked for again here.
                PERMISSION_ACTION, UsbManager.ACTION_USB_DEVICE_ATTACHED ->
                    if (intent.action != PERMISSION_ACTION || intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) handler.postDelayed({ connect() }, 300)
                // Another device's detach leaves an open port alone.
                UsbManager.ACTION_USB_DEVICE_DETACHED ->
                    if (port == null || intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) == port?.driver?.device) disconnect("прибор отключён")
            }
        }
    }

    fun начать() {
        val filter = IntentFilter().apply {
            addAction(PERMISSION_ACTION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // Exported so the system's attach, detach and permission broadcasts reach it. connect runs
        // right away, so a device already plugged in is found without an attach event.
        ContextCompat.registerReceiver(контекст, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        connect()
    }

    /**
     * disconnect(null) leaves состояние unchanged, and removing handler callbacks drops any
     * pending $START, reconnect or baud check.
     */
    fun закончить() {
        try {
            контекст.unregisterReceiver(receiver)
        } catch (e: Exception) {
        }
        disconnect(null)
        handler.removeCallbacksAndMessages(null)
        readExecutor.shutdown()
        writeExecutor.shutdown()
    }

    /**
     * Returns the same three fields notifyState sends, whatever waiting is.
     */
    fun какДела(): String = JSONObject()
        .put("state", состояние)
        .put("why", почему)
        .put("threshold", порог)
        .toString()

    /**
     * Because waiting is now true, notifyState reports whatever state follows. With no port or no
     * permission it retries connect; in связь, выключен or ошибка it sends $START, which does
     * nothing when no port is open.
     */
    fun тест() {
        waiting = true
        when (состояние) {
            "нет", "разрешение" -> {
                connect()
                notifyState()
            }
            "готов" -> notifyState()
            "связь", "выключен", "ошибка" -> {
                send("\$START")
                notifyState()
            }
            else -> notifyState()
        }
    }

    /**
     * Only clears waiting; the device keeps running, and later states are reported only if they
     * are нет or ошибка.
     */
    fun отменить() {
        waiting = false
    }

    /**
     * Each early return leaves state saying why: нет, разрешение or ошибка.
     */
    private fun connect() {
        if (port != null) return
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
        if (drivers.isEmpty()) {
            transition("нет", "прибор не подключён")
            return
        }
        // Only the first driver and its first port are used, so with several serial devices the
        // choice follows the prober's order.
        val driver = drivers.first()
        val device = driver.device
        if (!usbManager.hasPermission(device)) {
            transition("разрешение", "нужно разрешить доступ к USB-устройству")
            // From Android 12 a PendingIntent must declare mutability. It is mutable so the system
            // can add EXTRA_PERMISSION_GRANTED, which the receiver reads before calling connect.
            val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            usbManager.requestPermission(device, PendingIntent.getBroadcast(контекст, 0, Intent(PERMISSION_ACTION).setPackage(контекст.packageName), mutable))
            return
        }
        val connection = usbManager.openDevice(device)
        if (connection == null) {
            transition("ошибка", "не удалось открыть USB-устройство")
            return
        }
        try {
            val opened = driver.ports.first()
            opened.open(connection)
            opened.setParameters(BAUD_RATES[baudIndex], 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            try {
                // A failure to set these lines is ignored and the port is kept.
                opened.setDTR(true)
                opened.setRTS(true)
            } catch (e: Exception) {
            }
            // port is set before send is called, because send drops commands while port is null.
            port = opened
            ioManager = SerialInputOutputManager(opened, this).also { readExecutor.submit(it) }
            answered = false
            transition("связь", "проверяю связь, ${BAUD_RATES[baudIndex]} бод")
            Log.i(TAG, "открыт ${device.deviceName} на ${BAUD_RATES[baudIndex]}")
            // $RECALL is queued at once and $START 1.2 s later, both on writeExecutor.
            send("\$RECALL")
            handler.postDelayed({ send("\$START") }, 1200)
            // Any line starting with "$" sets answered. If none arrives within 5 s on this port,
            // checkBaud moves to the next rate, so the three rates take about 15 s in all.
            handler.postDelayed({ if (port === opened) checkBaud() }, 5_000)
        } catch (e: Exception) {
            Log.w(TAG, "не открылся: ${e.message}")
            disconnect("не удалось открыть порт: ${e.message}")
        }
    }

    // Если прибор молчит, пробуем следующую скорость; после последней сообщаем об ошибке.
    private fun checkBaud() {
        if (answered || port == null) return
        if (baudIndex < BAUD_RATES.lastIndex) {
            // Example: no reply at 4800 moves baudIndex to 1, closes the port and reopens at 9600.
            // After 19200 it wraps to 0 and reports ошибка with the port still open, so a later
            // тест sends $START on it.
            baudIndex++
            disconnect(null)
            connect()
        } else {
            baudIndex = 0
            transition("ошибка", "прибор не отвечает: переключатель в «PC»? есть питание 12 В?")
        }
    }

    /**
     * Stops the reader before closing the port. Each step swallows its own failure, so both fields
     * are always cleared. With a null reason the state is left as it was, which checkBaud and
     * закончить rely on.
     */
    private fun disconnect(reason: String?) {
        try {
            ioManager?.stop()
        } catch (e: Exception) {
        }
        try {
            port?.close()
        } catch (e: Exception) {
        }
        ioManager = null
        port = null
        if (reason != null) transition("нет", reason)
    }

    /**
     * Takes the port open at call time; a write failure is only logged.
     */
    private fun send(command: String) {
        val current = port ?: return
        writeExecutor.submit {
            try {
                current.write((command + "\r\n").toByteArray(Charsets.US_ASCII), 1000)
            } catch (e: Exception) {
                Log.w(TAG, "не отправилось $command: ${e.message}")
            }
        }
    }

    /**
     * Called on the reader thread. It only posts, so decoding and line splitting happen on the
     * main looper and buffer needs no lock.
     */
    override fun onNewData(data: ByteArray) {
        handler.post {
            buffer.append(String(data, Charsets.US_ASCII))
            while (true) {
                val end = buffer.indexOf("\n")
                if (end < 0) break
                // trim drops the \r of a \r\n ending; lines without a leading $ are ignored.
                val line = buffer.substring(0, end).trim()
                buffer.delete(0, end + 1)
                if (line.startsWith("$")) parse(line)
            }
            // A leftover without a newline longer than 512 chars is discarded whole, so a stream
            // with no line breaks cannot grow the buffer without bound.
            if (buffer.length > 512) buffer.setLength(0)
        }
    }

    override fun onRunError(e: Exception) {
        handler.post { disconnect("связь с прибором прервалась") }
    }

    private fun parse(line: String) {
        // Any $ line, even one matched by no branch, counts as a reply for the baud check.
        answered = true
        Log.d(TAG, line)
        when {
            // единица измерения идёт после "$U/", порог — в поле L/ в сотых долях
            line.startsWith("\$U/") -> {
                val unit = line.substringAfter("\$U/").substringBefore(",")
                // Example: "$U/M,L/20" gives unit M and 20, so порог is 20 / 100.0 formatted to
                // two decimals in the default locale plus мг/л. Without L/ the threshold becomes
                // null.
                val lMatch = Regex("L/(\\d+)").find(line)?.groupValues?.get(1)?.toIntOrNull()
                порог = lMatch?.let { "%.2f %s".format(it / 100.0, unitOf(unit)) }
                // Only a reply during связь moves to выключен; in other states $U lines only
                // refresh порог.
                if (состояние == "связь") transition("выключен", null)
            }
            line == "\$WAIT" -> transition("прогрев", "прибор прогревается")
            line == "\$STANBY" || line == "\$CALIBRATION" -> {
                val cal = line == "\$CALIBRATION"
                // A repeated $STANBY while готов sends nothing new, while $CALIBRATION always
                // re-reports with its reminder.
                if (состояние != "готов" || cal) transition("готов", if (cal) "пора калибровать прибор" else null)
            }
            line == "\$TRIGGER" -> transition("продувание", null)
            line == "\$BREATH" -> transition("анализ", null)
            line == "\$FLOW,ERR" -> {
                transition("готов", "слабое продувание — подуйте сильнее и дольше")
                // waiting stays true, so a second blow can still deliver a result.
                if (waiting) сообщить(JSONObject().put("state", "flow_error"))
            }
            line.startsWith("\$RESULT") -> parseResult(line)
            line == "\$END" || line == "\$TIME,OUT" -> {
                // пока ждём результат, снова запускаем прибор
                transition("выключен", null)
                if (waiting) send("\$START")
            }
        }
    }

    private fun parseResult(line: String) {
        // Example: "$RESULT,0,35-HIGH" gives "0,35-HIGH" after the first comma, "0,35" before "-",
        // then "0.35", which is 0.35; it is high because the remainder ends with HIGH. An
        // unparsable value is sent as JSON null.
        val value = line.substringAfter(",", "").substringBefore("-").replace(',', '.').toDoubleOrNull()
        val high = line.substringAfter(",", "").uppercase().endsWith("HIGH")
        transition("готов", null)
        // waiting is cleared before the callback, so one тест delivers at most one result.
        if (waiting) {
            waiting = false
            сообщить(
                JSONObject()
                    .put("state", "result")
                    .put("result", if (high) "high" else "ok")
                    .put("value", value ?: JSONObject.NULL)
                    .put("raw", line)
            )
        }
    }

    /**
     * Any code other than M or B, including an empty one, is shown as per mille.
     */
    private fun unitOf(code: String) = when (code) {
        "M" -> "мг/л"
        "B" -> "г/дл"
        else -> "‰"
    }

    /**
     * Sets state and reason together, so a null reason clears an older message, then reports
     * through notifyState's filter.
     */
    private fun transition(newState: String, reason: String?) {
        состояние = newState
        почему = reason
        notifyState()
    }

    // Сообщаем о состоянии только во время ожидания теста, либо при отсутствии прибора или ошибке.
    private fun notifyState() {
        if (!waiting && состояние != "нет" && состояние != "ошибка") return
        сообщить(JSONObject().put("state", состояние).put("why", почему).put("threshold", порог))
    }
}
