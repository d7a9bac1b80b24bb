/*
 * Robolectric tests of the breathalyzer flow as the page sees it. A Прибор is plugged into the
 * shadow USB manager, and its Провод shadow answers on the serial line. Страница captures every
 * отПланшета call as parsed JSON, so tests assert on the ordered "state" values, while the
 * bridge's алкотестер() gives the current status. Доступ counts USB permission requests. Each test
 * plugs in a device (or none), opens Экран, waits until it is ready, then drives it through the
 * bridge and the device's breath methods.
 */
package ru.zenvonex.prohodnaya

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.shadows.ShadowWebView
import stubs.Прибор

/** The page: keeps every event the app hands it. */
@Implements(WebView::class)
class Страница : ShadowWebView() {
    val события = CopyOnWriteArrayList<JSONObject>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        // Strips the wrapper that Экран.отПланшета builds to recover the event JSON; a script in
        // any other form fails to parse here.
        события += JSONObject(script.removePrefix("отПланшета(").removeSuffix(")"))
    }
}

/** The system's USB manager, counting the app's requests for access (each one a dialog to the user). */
@Implements(UsbManager::class)
class Доступ : ShadowUsbManager() {
    /**
     * Counts requests but grants nothing, so a device whose permission was revoked stays without
     * access.
     */
    var запросы = 0

    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        запросы++
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Прибор.Провод::class, Страница::class, Доступ::class])
class АлкотестерTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var экран: Экран

    /**
     * These are getters, not fields, because экран is assigned only in открыть and they must look
     * up the current screen each time.
     */
    private val страница get() = Shadow.extract<Страница>(экран.findViewById(R.id.web))
    private val мост get() = страница.getJavascriptInterface("Планшет") as Экран.Планшет
    private fun статус() = JSONObject(мост.алкотестер())
    private fun состояния() = страница.события.map { it.getString("state") }

    private fun открыть(прибор: Прибор?) {
        // The device is plugged in before the activity is built, so it is already attached when
        // Экран.onCreate starts the breathalyzer.
        прибор?.подключить(app)
        экран = Robolectric.buildActivity(Экран::class.java).setup().get()
    }

    /** Waits until the device is ready: it answered $RECALL, then $START (sent 1.2 s later). */
    private fun готов() {
        ждать { статус().getString("state") == "выключен" }
        // Moves the main looper past the 1.2 s delay before $START is sent; without this the state
        // would remain "выключен".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        ждать { статус().getString("state") == "готов" }
    }

    @Test
    fun `тест и продувание дают странице состояния и результат по порогу`() {
        val прибор = Прибор()
        открыть(прибор)
        готов()
        // The device's default threshold of 20 hundredths is shown as 0.20 mg/l.
        assertEquals("0.20 мг/л", статус().getString("threshold"))

        мост.тест()
        прибор.подуть(0.35)
        ждать { "result" in состояния() }
        // 0.35 is at or above 0.20, so the device appends -HIGH and the result is "high"; the
        // later 0.05 is below and gives "ok".
        assertEquals(listOf("готов", "продувание", "анализ", "готов", "result"), состояния())
        val результат = страница.события.last()
        assertEquals("high", результат.getString("result"))
        assertEquals(0.35, результат.getDouble("value"), 1e-9)

        мост.тест()
        прибор.подуть(0.05)
        ждать { состояния().count { it == "result" } == 2 }
        assertEquals("ok", страница.события.last().getString("result"))
        assertEquals(0.05, страница.события.last().getDouble("value"), 1e-9)
    }

    @Test
    fun `слабое продувание даёт flow_error, отмена прекращает события`() {
        val прибор = Прибор()
        открыть(прибор)
        готов()
        мост.тест()
        прибор.подутьСлабо()
        ждать { "flow_error" in состояния() }

        мост.тест()
        // After the cancel, the device still sends a result. The wait for the raw $RESULT line in
        // the "алкотестер" log proves the line was read, and the count check proves it never
        // reached the page.
        мост.отменить()
        val было = страница.события.size
        прибор.подуть(0.5)
        ждать { ShadowLog.getLogsForTag("алкотестер").any { it.msg == "\$RESULT,0,50-HIGH" } }
        assertEquals(было, страница.события.size)
    }

    @Test
    fun `без прибора статус нет`() {
        открыть(null)
        assertEquals("нет", статус().getString("state"))
        // With no device, the page receives exactly one event, the "нет" state.
        assertEquals("нет", страница.события.single().getString("state"))
    }

    @Test
    fun `прибор на 19200 бод находится после молчания на меньших скоростях`() {
        открыть(Прибор(скорость = 19200))
        // This device answers only at 19200 baud, so the lower rates must stay silent first. The
        // test waits until the status's why text names 9600 бод, then advances the looper again to
        // move on to the next rate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        ждать { статус().getString("why").contains("9600 бод") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        готов()
        assertEquals("0.20 мг/л", статус().getString("threshold"))
    }

    @Test
    fun `отключённый прибор даёт статус нет`() {
        val прибор = Прибор()
        открыть(прибор)
        готов()
        прибор.отключить(app)
        ждать { статус().getString("state") == "нет" }
    }

    @Test
    fun `отказ в доступе к USB не вызывает новый запрос`() {
        val прибор = Прибор()
        прибор.подключить(app)
        val доступ = Shadow.extract<Доступ>(app.getSystemService(UsbManager::class.java))
        // Revoking permission makes the screen ask exactly once on start. The denied broadcast
        // must not start a second request, and it leaves the state at "разрешение".
        доступ.revokePermission(прибор.устройство, app.packageName)
        экран = Robolectric.buildActivity(Экран::class.java).setup().get()
        assertEquals(1, доступ.запросы)

        app.sendBroadcast(Intent("ru.zenvonex.prohodnaya.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, доступ.запросы)
        assertEquals("разрешение", статус().getString("state"))
    }
}
