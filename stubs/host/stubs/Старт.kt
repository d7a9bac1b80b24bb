/*
 * The app's start here, where Robolectric is Android's host (not a test; the suite leaves it out):
 *   mvn -B -ntp -q test -Dtest=Старт
 * It brings up the server and breathalyzer stand-ins, starts Приложение and Экран pointed at the server
 * stand-in, prints what the screen holds, presses the gear, prints the settings screen's state and saves a
 * PNG of each screen: target/screen.png, target/settings.png.
 */
package stubs

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.zenvonex.prohodnaya.R
import ru.zenvonex.prohodnaya.Экран
import ru.zenvonex.prohodnaya.ЭкранНастроек

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Прибор.Провод::class], qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Старт {
    @Test
    fun старт() = Сервер().use { сервер ->
        System.setProperty("prohodnaya.server", сервер.адрес)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true) // the tablet has NFC
        Прибор().подключить(app)
        val экран = Robolectric.buildActivity(Экран::class.java).setup().visible().get()
        val страница = shadowOf(экран.findViewById<WebView>(R.id.web))
        val мост = страница.getJavascriptInterface("Планшет") as Экран.Планшет
        // the breathalyzer answers $RECALL at once and $START 1.2 s later (the looper's clock)
        for (шаг in 1..100) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (мост.алкотестер().contains("\"готов\"")) break
        }
        println("Экран: страница ${страница.lastLoadedUrl}, мост «Планшет» (${мост.javaClass.simpleName})")
        println("Экран: алкотестер ${мост.алкотестер()}")
        снимок(экран, "target/screen.png")

        экран.findViewById<View>(R.id.settings_btn).performClick()
        val настройки = Robolectric.buildActivity(ЭкранНастроек::class.java, shadowOf(экран).nextStartedActivity)
            .setup().visible().get()
        val метки = настройки.findViewById<CheckBox>(R.id.nfc_on)
        println("Настройки: «${метки.text}» ${if (метки.isChecked) "вкл" else "выкл"}, ${if (метки.isEnabled) "доступен" else "заперт"}")
        println("Настройки: вход ${видно(настройки, R.id.login_box)}, запись карты ${видно(настройки, R.id.write_box)}, " +
            "выбран «${настройки.findViewById<TextView>(R.id.chosen).text}»")
        снимок(настройки, "target/settings.png")
    }

    private fun видно(экран: Activity, id: Int) = if (экран.findViewById<View>(id).visibility == View.VISIBLE) "виден" else "скрыт"

    private fun снимок(экран: Activity, файл: String) {
        val вид = экран.window.decorView
        val картинка = Bitmap.createBitmap(вид.width, вид.height, Bitmap.Config.ARGB_8888)
        вид.draw(Canvas(картинка))
        FileOutputStream(файл).use { картинка.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("снимок: $файл")
    }
}
