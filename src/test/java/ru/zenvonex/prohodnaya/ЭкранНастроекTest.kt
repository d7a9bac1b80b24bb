/*
 * Robolectric tests of ЭкранНастроек against a local Сервер that is started for each test and
 * reached through the prohodnaya.server property, with the tablet token preset to "tablet-north".
 * They cover the NFC tag toggle, login with its toasts and panel changes, choosing an employee
 * from a dialog, and writing a tapped card to that employee, including a server refusal. Network
 * replies are handled off the main thread, so steps that depend on them use ждать; the other test
 * classes also use ждать and метка.
 */
package ru.zenvonex.prohodnaya

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.zenvonex.prohodnaya.databinding.SettingsBinding
import stubs.Сервер

/** Idles the main looper until [условие] holds, for work that background threads hand back to it. */
fun ждать(условие: () -> Boolean) {
    // Ten-second limit: once it passes, check throws "не дождались", so a stuck wait fails the
    // test instead of hanging it.
    val срок = System.currentTimeMillis() + 10_000
    while (!условие()) {
        check(System.currentTimeMillis() < срок) { "не дождались" }
        // Sleeps between checks to give background threads time, then runs whatever they have
        // posted to the main looper.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Builds a Tag with the given id bytes, a one-entry technology list and empty extras; only the id
 * matters to номерМетки.
 */
fun метка(вид: ByteArray): Tag = Tag.createMockTag(вид, intArrayOf(1), arrayOf(Bundle()), 0L)

@RunWith(RobolectricTestRunner::class)
class ЭкранНастроекTest {
    private val app = RuntimeEnvironment.getApplication()
    private val хранилище = Хранилище(app)
    private lateinit var сервер: Сервер

    @Before
    fun поднять() {
        сервер = Сервер()
        System.setProperty("prohodnaya.server", сервер.адрес)
        // Set before every test; the tests expect two employees for this token and none for
        // "tablet-spare".
        хранилище.токенПланшета = "tablet-north"
    }

    @After
    fun погасить() = сервер.close()

    private fun экран(): SettingsBinding {
        val экран = Robolectric.buildActivity(ЭкранНастроек::class.java).setup().get()
        // The screen's root view is the first child of the content frame, and bind gives typed
        // access to its views.
        return SettingsBinding.bind(экран.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
    }

    private fun SettingsBinding.войти(пароль: String = "пропуск-2026") {
        login.setText("admin")
        password.setText(пароль)
        loginBtn.performClick()
        // The wait relies on loginBtn being enabled again once the login request has finished.
        ждать { loginBtn.isEnabled }
    }

    private fun SettingsBinding.выбрать(кого: Int) {
        chooseBtn.performClick()
        // Clicks the item at index кого in the most recent dialog.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(кого)
    }

    @Test
    fun `переключатель меток хранит выбор для нового экрана`() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val первый = экран().nfcOn
        assertTrue(первый.isEnabled)
        assertFalse(первый.isChecked)
        первый.performClick()
        assertTrue(хранилище.меткиВключены)
        // A newly built screen shows the saved choice, and clicking on that new screen turns it
        // off again.
        assertTrue(экран().nfcOn.isChecked)
        экран().nfcOn.performClick()
        assertFalse(хранилище.меткиВключены)
    }

    @Test
    fun `без NFC переключатель заперт и говорит почему`() {
        val заперт = экран().nfcOn
        assertFalse(заперт.isEnabled)
        // Without the NFC feature, the switch is disabled and its text is the no_nfc string.
        assertEquals(app.getString(R.string.no_nfc), заперт.text.toString())
    }

    @Test
    fun `вход даёт токен администратора и сотрудников объекта`() {
        val экран = экран()
        экран.войти()
        assertEquals("Вход выполнен, сотрудников на объекте: 2", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, экран.writeBox.visibility)
        assertEquals(View.GONE, экран.loginBox.visibility)
        assertTrue(хранилище.токенАдмина!!.isNotEmpty())
    }

    @Test
    fun `пустое поле не отправляется, неверный пароль показывает ответ сервера`() {
        val экран = экран()
        экран.login.setText("admin")
        // The password is left empty, so nothing is sent and the button stays enabled.
        экран.loginBtn.performClick()
        assertEquals("Впишите логин и пароль", ShadowToast.getTextOfLatestToast())
        assertTrue(экран.loginBtn.isEnabled)

        экран.войти("не тот")
        // For a wrong password, the server's error text follows the prefix in the toast, and no
        // admin token is stored.
        assertEquals("Войти не вышло: неверный логин или пароль", ShadowToast.getTextOfLatestToast())
        assertNull(хранилище.токенАдмина)
        assertEquals(View.VISIBLE, экран.loginBox.visibility)
    }

    @Test
    fun `выбранный сотрудник виден и открывает запись`() {
        val экран = экран()
        экран.войти()
        assertFalse(экран.writeBtn.isEnabled)
        // Index 1 is the second employee in the list, shown with the name and the number.
        экран.выбрать(1)
        assertEquals("Петрова Анна (таб. 0057)", экран.chosen.text.toString())
        assertTrue(экран.writeBtn.isEnabled)
    }

    @Test
    fun `вновь открытый экран после входа даёт выбрать сотрудника`() {
        экран().войти()
        val снова = экран()
        assertEquals(View.GONE, снова.loginBox.visibility)
        // On a reopened screen the employee list loads in the background, so the click is repeated
        // until a dialog appears.
        ждать {
            снова.chooseBtn.performClick()
            ShadowDialog.getLatestDialog() != null
        }
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        assertEquals("Иванов Иван (таб. 0042)", снова.chosen.text.toString())
    }

    @Test
    fun `у непривязанного планшета список пуст`() {
        хранилище.токенПланшета = "tablet-spare"
        val экран = экран()
        экран.войти()
        assertEquals("Вход выполнен, сотрудников на объекте: 0", ShadowToast.getTextOfLatestToast())
        экран.chooseBtn.performClick()
        assertEquals("Список сотрудников пуст: планшет не привязан к объекту", ShadowToast.getTextOfLatestToast())
        // With an empty list, the choose button shows a toast and opens no dialog.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun `приложенная карта записывается выбранному сотруднику`() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val экран = экран()
        экран.войти()
        экран.выбрать(0)
        экран.writeBtn.performClick()
        assertEquals(app.getString(R.string.tap_card_for, "Иванов Иван"), экран.hint.text.toString())
        val nfc = shadowOf(NfcAdapter.getDefaultAdapter(app))
        assertTrue(nfc.isInReaderMode)

        // The id bytes 04 A1 3F 7C give the number 04A13F7C, and the label sent with it ends with
        // its last four hex digits, 3F7C.
        nfc.dispatchTagDiscovered(метка(byteArrayOf(0x04, 0xA1.toByte(), 0x3F, 0x7C)))
        ждать { экран.hint.text.toString() == app.getString(R.string.card_written, "Иванов Иван") }
        assertEquals(listOf("карта: сотрудник 101 Иванов Иван, номер 04A13F7C, подпись метка …3F7C"), сервер.записанные)
        // After one successful write the button is disabled. The second tap is given time by the
        // sleep and the idle, and the server still holds exactly one record.
        assertFalse(экран.writeBtn.isEnabled)

        nfc.dispatchTagDiscovered(метка(byteArrayOf(0x11, 0x22)))
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, сервер.записанные.size)
    }

    @Test
    fun `отказ сервера в записи виден в подсказке`() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val экран = экран()
        экран.войти()
        экран.выбрать(0)
        // A replaced admin token makes the server refuse the write; its error text appears both in
        // the hint and in the toast.
        хранилище.токенАдмина = "чужой"
        экран.writeBtn.performClick()
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(метка(byteArrayOf(1, 2, 3, 4)))
        ждать { экран.hint.text.toString() == "нужно войти заново" }
        assertEquals("Не записалось: нужно войти заново", ShadowToast.getTextOfLatestToast())
        assertTrue(сервер.записанные.isEmpty())
    }
}
