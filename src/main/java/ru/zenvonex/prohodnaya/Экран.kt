/*
 * Shows the server's page in a WebView and exposes the Планшет bridge, through which the page
 * reads permissions and location, drives the camera, queries and runs the breathalyzer, and binds
 * the tablet. Results that arrive later, such as photos, breathalyzer events and NFC card numbers,
 * return through отПланшета, which calls the page's global отПланшета function on the main thread.
 * NFC reader mode is turned on in onResume only when меткиВключены is stored true, and off in
 * onPause. The breathalyzer is started in onCreate and ended in onDestroy.
 */
package ru.zenvonex.prohodnaya

import android.Manifest
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import org.json.JSONObject
import ru.zenvonex.prohodnaya.databinding.ScreenBinding

/** Главный экран: страница сервера и мост `Планшет` к камере, месту, алкотестеру и NFC-картам. */
class Экран : AppCompatActivity() {

    private lateinit var viewBinding: ScreenBinding
    private lateinit var камера: Камера
    private lateinit var алкотестер: Алкотестер
    private var nfc: NfcAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ScreenBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        viewBinding.web.settings.javaScriptEnabled = true
        // The interface is added before loadUrl so that the page loaded on the next line already
        // has window.Планшет.
        viewBinding.web.addJavascriptInterface(Планшет(), "Планшет")
        viewBinding.web.loadUrl(Сеть.адрес)
        viewBinding.settingsBtn.setOnClickListener { startActivity(Intent(this, ЭкранНастроек::class.java)) }

        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            1,
        )
        камера = Камера(this, this, viewBinding.viewfinder)
        // The breathalyzer reports its state changes to the page through the same отПланшета path
        // as every other event.
        алкотестер = Алкотестер(this, ::отПланшета)
        алкотестер.начать()
        nfc = NfcAdapter.getDefaultAdapter(this)
    }

    override fun onResume() {
        super.onResume()
        // The setting is read on every resume, so a change made on the settings screen takes
        // effect when the user returns here.
        if (!Хранилище(this).меткиВключены) return
        val флаги = NfcAdapter.FLAG_READER_NFC_A or
            NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_NFC_F or
            NfcAdapter.FLAG_READER_NFC_V or
            // The callback uses only the tag's id, so the NDEF check is skipped; the four
            // technology flags let NFC-A, -B, -F and -V cards all reach it.
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
        // nfc is null without NFC hardware, and reader mode is then never enabled. отПланшета
        // posts to the main thread, so it does not matter which thread the callback runs on.
        nfc?.enableReaderMode(this, { метка ->
            отПланшета(JSONObject().put("state", "card").put("number", номерМетки(метка)))
        }, флаги, null)
    }

    override fun onPause() {
        super.onPause()
        nfc?.disableReaderMode(this)
    }

    override fun onDestroy() {
        алкотестер.закончить()
        super.onDestroy()
    }

    /** Событие для страницы: один вызов `отПланшета(json)` в основном потоке. */
    private fun отПланшета(событие: JSONObject) {
        // The event's toString is inserted directly as a JS object literal, for example
        // отПланшета({"state":"card","number":"0A1B2C"}).
        runOnUiThread { viewBinding.web.evaluateJavascript("отПланшета($событие)", null) }
    }

    /** Мост для страницы; его методы вызываются в потоке моста, не в основном. */
    inner class Планшет {
        @JavascriptInterface
        fun разрешения(): String = JSONObject(Место.разрешения(this@Экран)).toString()

        @JavascriptInterface
        fun место(): String? {
            // Returns null in two cases: when location is not permitted, and when Место.свежее,
            // given 20, produces nothing.
            if (!Место.разрешено(this@Экран)) return null
            val где = Место.свежее(this@Экран, 20) ?: return null
            return JSONObject().put("lat", где.latitude).put("lon", где.longitude).put("accuracy", где.accuracy).toString()
        }

        @JavascriptInterface
        fun камера(вкл: Boolean) = runOnUiThread {
            viewBinding.viewfinderBox.visibility = if (вкл) View.VISIBLE else View.GONE
            if (вкл) камера.включить() else камера.выключить()
        }

        @JavascriptInterface
        fun снять() = runOnUiThread {
            // Turns the camera on first and takes the shot only in the callback, so снять also
            // works while the viewfinder is hidden. A null photo is sent as JSON null.
            камера.включить {
                камера.снять { фото -> отПланшета(JSONObject().put("state", "photo").put("photo", фото ?: JSONObject.NULL)) }
            }
        }

        @JavascriptInterface
        fun алкотестер(): String = алкотестер.какДела()

        @JavascriptInterface
        fun тест() = runOnUiThread { алкотестер.тест() }

        @JavascriptInterface
        fun отменить() = runOnUiThread { алкотестер.отменить() }

        @JavascriptInterface
        fun привязать(токен: String) {
            Хранилище(this@Экран).токенПланшета = токен
            Пуш.изХранилища(this@Экран)
        }
    }
}
