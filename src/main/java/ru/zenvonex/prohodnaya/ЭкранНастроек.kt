/*
 * An admin settings screen that binds an NFC card to an employee through the server. It also
 * toggles a stored flag for tag use elsewhere. Logging in, or finding an admin token saved in
 * storage, loads the employee list on a background thread and hands it to the UI thread. The user
 * picks an employee, then startWriting arms writeMode and turns on reader mode. The next tag read
 * goes to writeCard, which sends its number to the server. The fields employees, selectedEmployee
 * and writeMode are shared between these steps, and onPause turns reader mode off.
 */
package ru.zenvonex.prohodnaya

import android.app.AlertDialog
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import ru.zenvonex.prohodnaya.databinding.SettingsBinding

class ЭкранНастроек : AppCompatActivity() {

    private lateinit var viewBinding: SettingsBinding
    private lateinit var storage: Хранилище
    private var nfc: NfcAdapter? = null

    /**
     * Replaced only from runOnUiThread blocks; its order is the order of the choice dialog's rows.
     */
    private var employees: List<Сеть.Сотрудник> = emptyList()
    /**
     * Non-null is what enables writeBtn in updateState.
     */
    private var selectedEmployee: Сеть.Сотрудник? = null

    /**
     * Set by startWriting and cleared in writeCard before the upload, so only one tag is sent per
     * press of writeBtn.
     */
    private var writeMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = SettingsBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        storage = Хранилище(this)
        nfc = NfcAdapter.getDefaultAdapter(this)

        viewBinding.nfcOn.isChecked = storage.меткиВключены
        viewBinding.nfcOn.setOnCheckedChangeListener { _, включено ->
            storage.меткиВключены = включено
            showMessage(
                if (включено) "Метки включены: карту можно приложить на экране ввода номера"
                else "Метки выключены"
            )
        }

        // Without an adapter the toggle is locked, but the stored flag keeps whatever value it
        // had.
        if (nfc == null) {
            viewBinding.nfcOn.isEnabled = false
            viewBinding.nfcOn.text = getString(R.string.no_nfc)
        }

        viewBinding.loginBtn.setOnClickListener { login() }
        viewBinding.chooseBtn.setOnClickListener { chooseEmployee() }
        viewBinding.writeBtn.setOnClickListener { startWriting() }
        viewBinding.exitBtn.setOnClickListener { finish() }

        updateState()
        // An admin token kept from an earlier visit hides the login box, so the employees are loaded here.
        if (storage.токенАдмина != null) thread {
            try {
                // A missing tablet token is sent as an empty string.
                val люди = Сеть.сотрудники(storage.токенПланшета ?: "")
                runOnUiThread { employees = люди }
            } catch (беда: Exception) {
                runOnUiThread { showMessage("Список сотрудников не загрузился: ${беда.message}") }
            }
        }
    }

    private fun login() {
        val логин = viewBinding.login.text.toString().trim()
        val пароль = viewBinding.password.text.toString()
        if (логин.isEmpty() || пароль.isEmpty()) {
            showMessage("Впишите логин и пароль")
            return
        }
        // Kept disabled while the request runs, so a second login cannot start in parallel; both
        // branches re-enable it.
        viewBinding.loginBtn.isEnabled = false
        thread {
            try {
                val токен = Сеть.войти(логин, пароль)
                // Both calls share one try block, so a failed employee fetch also throws away the
                // admin token that was just obtained.
                val люди = Сеть.сотрудники(storage.токенПланшета ?: "")
                runOnUiThread {
                    // The token is saved only after both calls succeed.
                    storage.токенАдмина = токен
                    employees = люди
                    viewBinding.loginBtn.isEnabled = true
                    showMessage("Вход выполнен, сотрудников на объекте: ${люди.size}")
                    updateState()
                }
            } catch (беда: Exception) {
                runOnUiThread {
                    viewBinding.loginBtn.isEnabled = true
                    showMessage("Войти не вышло: ${беда.message}")
                }
            }
        }
    }

    private fun updateState() {
        val вошёл = storage.токенАдмина != null
        viewBinding.loginBox.visibility = if (вошёл) View.GONE else View.VISIBLE
        viewBinding.writeBox.visibility = if (вошёл) View.VISIBLE else View.GONE

        // For example "Иван (таб. 42)", or the nobody-chosen string when there is no selection.
        viewBinding.chosen.text = selectedEmployee
            ?.let { "${it.имя} (таб. ${it.табельный})" }
            ?: getString(R.string.nobody_chosen)
        viewBinding.writeBtn.isEnabled = selectedEmployee != null
    }

    private fun chooseEmployee() {
        if (employees.isEmpty()) {
            showMessage("Список сотрудников пуст: планшет не привязан к объекту")
            return
        }
        val подписи = employees.map { "${it.имя} · ${it.табельный}" }
        val список = ArrayAdapter(this, android.R.layout.simple_list_item_1, подписи)
        AlertDialog.Builder(this)
            .setTitle(R.string.who_gets_tag)
            .setAdapter(список) { _, какой ->
                selectedEmployee = employees[какой]
                updateState()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun startWriting() {
        // With no selection nothing happens.
        val кому = selectedEmployee ?: return
        writeMode = true
        viewBinding.hint.text = getString(R.string.tap_card_for, кому.имя)
        listenForTags()
    }

    private fun listenForTags() {
        val адаптер = nfc ?: run {
            showMessage("В этом телефоне нет NFC")
            return
        }
        val флаги = NfcAdapter.FLAG_READER_NFC_A or
            NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_NFC_F or
            NfcAdapter.FLAG_READER_NFC_V or
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
        // The reader callback does not run on the UI thread, which is why writeCard routes screen
        // updates through runOnUiThread.
        адаптер.enableReaderMode(this, { метка -> writeCard(метка) }, флаги, null)
    }

    private fun writeCard(метка: Tag) {
        // A tag that arrives outside write mode, or with no selection or admin token, is dropped
        // without a message.
        if (!writeMode) return
        val кому = selectedEmployee ?: return
        val токен = storage.токенАдмина ?: return
        val номер = номерМетки(метка)
        // If the upload fails, writeMode stays false, so the user must press write again before
        // another tag is taken.
        writeMode = false
        thread {
            try {
                // The label is the last four characters of the number; for example "04A1B2C3"
                // gives "метка …B2C3", and a shorter number is used whole.
                Сеть.записатьМетку(токен, кому.id, номер, "метка …${номер.takeLast(4)}")
                runOnUiThread {
                    viewBinding.hint.text = getString(R.string.card_written, кому.имя)
                    showMessage("Метка записана: ${кому.имя}")
                    // Clearing the choice makes updateState disable writeBtn until a new employee
                    // is picked.
                    selectedEmployee = null
                    updateState()
                }
            } catch (беда: Exception) {
                runOnUiThread {
                    viewBinding.hint.text = беда.message
                    showMessage("Не записалось: ${беда.message}")
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Reader mode stays on after a write and is only turned off here. writeMode is not reset,
        // but no tags arrive until startWriting enables reader mode again.
        nfc?.disableReaderMode(this)
    }

    private fun showMessage(что: String) {
        Toast.makeText(this, что, Toast.LENGTH_LONG).show()
    }
}
