package ru.zenvonex.prohodnaya

import android.content.pm.PackageManager
import android.widget.CheckBox
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ЭкранНастроекTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun переключатель(): CheckBox =
        Robolectric.buildActivity(ЭкранНастроек::class.java).setup().get().findViewById(R.id.nfc_on)

    @Test
    fun `переключатель меток хранит выбор для нового экрана`() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val первый = переключатель()
        assertTrue(первый.isEnabled)
        assertFalse(первый.isChecked)
        первый.performClick()
        assertTrue(Хранилище(app).меткиВключены)
        assertTrue(переключатель().isChecked)
        переключатель().performClick()
        assertFalse(Хранилище(app).меткиВключены)
    }

    @Test
    fun `без NFC переключатель заперт и говорит почему`() {
        val заперт = переключатель()
        assertFalse(заперт.isEnabled)
        assertEquals(app.getString(R.string.no_nfc), заперт.text.toString())
    }
}
