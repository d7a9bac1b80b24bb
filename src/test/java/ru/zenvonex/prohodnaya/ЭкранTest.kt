/*
 * Robolectric tests of Экран and its Планшет bridge that run without a breathalyzer or a server.
 * Each test sets the server address to a fixed local URL through the system property and builds
 * the activity through resume. The bridge is reached through the interfaces registered on the
 * shadow WebView. Work posted to the main thread or done on another thread is awaited with ждать,
 * and page events are read from the last evaluated script.
 */
package ru.zenvonex.prohodnaya

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.nfc.NfcAdapter
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ЭкранTest {
    private val app = RuntimeEnvironment.getApplication()
    private val адрес = "http://127.0.0.1:8080/"

    @Before
    fun настроить() {
        // Set before each test because Сеть.адрес reads the property on every access, and onCreate
        // loads that address.
        System.setProperty("prohodnaya.server", адрес)
    }

    private fun экран(): Экран = Robolectric.buildActivity(Экран::class.java).setup().get()

    private fun Экран.страница() = shadowOf(findViewById<android.webkit.WebView>(R.id.web))

    private fun Экран.мост() = страница().getJavascriptInterface("Планшет") as Экран.Планшет

    @Test
    fun `открывает страницу сервера с мостом, шестерёнка открывает настройки`() {
        val экран = экран()
        assertEquals(адрес, экран.страница().lastLoadedUrl)
        assertNotNull(экран.мост())
        // Of the permissions requested in onCreate, only CAMERA is checked here.
        assertTrue(shadowOf(экран).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        экран.findViewById<View>(R.id.settings_btn).performClick()
        assertEquals(ЭкранНастроек::class.java.name, shadowOf(экран).nextStartedActivity.component!!.className)
    }

    @Test
    fun `разрешения отдают шесть ключей с их состоянием`() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Only fine location is granted, which makes "location" true but leaves "location_always"
        // false.
        val разрешения = JSONObject(экран().мост().разрешения())
        assertEquals(
            setOf("location", "location_always", "location_on", "notifications", "battery", "exact_alarm"),
            разрешения.keys().asSequence().toSet(),
        )
        assertTrue(разрешения.getBoolean("location"))
        assertFalse(разрешения.getBoolean("location_always"))
    }

    @Test
    fun `место отдаёт свежий фикс, без разрешения null`() {
        // Before any grant, место() returns null at once.
        val мост = экран().мост()
        assertNull(мост.место())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        var ответ: String? = null
        // место() is called on its own thread, as the page's bridge would call it, while the loop
        // below keeps feeding positions and running the main looper until that thread ends.
        val мостовой = thread { ответ = мост.место() }
        ждать {
            lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // Each simulated position carries the current time so that it counts as fresh; a
                // new one is sent on every pass.
                latitude = 55.75; longitude = 37.62; accuracy = 8f; time = System.currentTimeMillis()
            })
            !мостовой.isAlive
        }
        val место = JSONObject(ответ!!)
        assertEquals(55.75, место.getDouble("lat"), 1e-9)
        assertEquals(37.62, место.getDouble("lon"), 1e-9)
        assertEquals(8.0, место.getDouble("accuracy"), 1e-9)
    }

    @Test
    fun `камера показывает окошко, снимок без камеры приходит пустым`() {
        val экран = экран()
        экран.мост().камера(true)
        assertEquals(View.VISIBLE, экран.findViewById<View>(R.id.viewfinder_box).visibility)
        экран.мост().снять()
        ждать { экран.страница().lastEvaluatedJavascript.contains("photo") }
        // With no camera in the test environment, the photo arrives as JSON null.
        assertEquals("""отПланшета({"state":"photo","photo":null})""", экран.страница().lastEvaluatedJavascript)
        экран.мост().камера(false)
        assertEquals(View.GONE, экран.findViewById<View>(R.id.viewfinder_box).visibility)
    }

    @Test
    fun `приложенная карта уходит на страницу, только когда метки включены`() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val nfc = shadowOf(NfcAdapter.getDefaultAdapter(app))
        // This first screen is built while меткиВключены is still false, so it never enters reader
        // mode.
        экран()
        assertFalse(nfc.isInReaderMode)

        Хранилище(app).меткиВключены = true
        val экран = экран()
        nfc.dispatchTagDiscovered(метка(byteArrayOf(0x0A, 0x1B, 0x2C)))
        ждать { экран.страница().lastEvaluatedJavascript.contains("card") }
        // The id bytes 0A 1B 2C become the number "0A1B2C" through номерМетки.
        assertEquals("""отПланшета({"state":"card","number":"0A1B2C"})""", экран.страница().lastEvaluatedJavascript)
    }

    @Test
    fun `привязка хранит токен и поднимает канал пушей, и при новом старте тоже`() {
        val уведомления = app.getSystemService(NotificationManager::class.java)
        assertNull(уведомления.getNotificationChannel(Пуш.КАНАЛ))
        // привязать stores the token and then creates the channel. Deleting the channel and
        // calling app.onCreate checks that a fresh start recreates it from the stored token.
        экран().мост().привязать("tablet-north")
        assertEquals("tablet-north", Хранилище(app).токенПланшета)
        assertNotNull(уведомления.getNotificationChannel(Пуш.КАНАЛ))

        уведомления.deleteNotificationChannel(Пуш.КАНАЛ)
        app.onCreate()
        assertNotNull(уведомления.getNotificationChannel(Пуш.КАНАЛ))
    }
}
