package ru.zenvonex.prohodnaya

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object Место {

    // ---------- Базовые проверки ----------

    private fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    // ---------- Разрешение на геолокацию ----------

    fun разрешено(к: Context): Boolean =
        hasPermission(к, Manifest.permission.ACCESS_FINE_LOCATION) ||
        hasPermission(к, Manifest.permission.ACCESS_COARSE_LOCATION)

    // ---------- Геолокация "только при использовании" или "всегда" ----------

    /** true, если разрешена геолокация в фоне («всегда»). Для Android 9 и ниже всегда true. */
    fun разрешеноВФоне(к: Context): Boolean {
        // Before Android 10 background location is no separate permission, so a foreground grant
        // also covers background use.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
        return hasPermission(к, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    // ---------- Геолокация включена на телефоне ----------

    /** true, если хотя бы один способ определения геолокации (GPS/сеть) включён на устройстве */
    fun включено(к: Context): Boolean {
        return try {
            val lm = к.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (_: Exception) { false }
    }

    // ---------- Точные будильники (Android 12+) ----------

    /**
     * true, если разрешены точные будильники. Для Android ниже 12 всегда true.
     */
    fun точныеБудильники(к: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return try {
            val alarm = к.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarm.canScheduleExactAlarms()
        } catch (_: Exception) { false }
    }

    // ---------- Батарея (без ограничений) ----------

    /** true, если приложение не ограничено в работе от батареи */
    fun безОграниченияБатареи(к: Context): Boolean {
        val pm = к.getSystemService(Context.POWER_SERVICE) as PowerManager
        // If the check throws, the app is treated as unrestricted.
        return try { pm.isIgnoringBatteryOptimizations(к.packageName) } catch (_: Exception) { true }
    }

    // ---------- Свод всех разрешений ----------

    fun разрешения(к: Context): Map<String, Boolean> = mapOf(
        "location"        to разрешено(к),
        "location_always" to разрешеноВФоне(к),
        "location_on"     to включено(к),
        "notifications"   to NotificationManagerCompat.from(к).areNotificationsEnabled(),
        "battery"         to безОграниченияБатареи(к),
        "exact_alarm"     to точныеБудильники(к),
    )

    // ---------- Свежая геолокация ----------

    /**
     * Получает свежие координаты, активно опрашивая GPS и сеть.
     * Берёт наиболее точный результат. Требует наличия разрешения на геолокацию.
     *
     * @param ждатьСек сколько секунд ждать ответа от провайдеров
     * @return лучшее местоположение или null, если ничего не получили
     */
    @Suppress("DEPRECATION")
    @Throws(InterruptedException::class)
    fun свежее(к: Context, ждатьСек: Long): Location? {
        val lm = к.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Single slot that the listener writes and the caller reads after the wait.
        val best = arrayOfNulls<Location>(1)
        val latch = CountDownLatch(1)

        // Disabled providers are skipped; if both are off, nothing is requested, the wait runs its
        // full time and the result falls back to the cache.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { p -> try { lm.isProviderEnabled(p) } catch (_: Exception) { false } }

        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                val current = best[0]
                // A smaller accuracy value means a tighter radius, so the slot keeps the most
                // precise fix.
                if (current == null || location.accuracy < current.accuracy) best[0] = location
                // Любой GPS-фикс или точность до 50 м — ответ готов
                if (location.provider == LocationManager.GPS_PROVIDER || location.accuracy <= 50f) {
                    latch.countDown()
                }
            }
            @Deprecated("старые версии Android")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }

        // Fixes arrive on the main looper, so calling this on the main thread blocks them and the
        // wait always times out.
        val looper = Looper.getMainLooper()
        providers.forEach { provider ->
            try { lm.requestLocationUpdates(provider, 1000L, 0f, listener, looper) } catch (_: Exception) {}
        }

        // On timeout this returns without an exception; whatever is in the slot is used.
        latch.await(ждатьСек, TimeUnit.SECONDS)

        // Updates are always removed before returning, whether the wait ended early or timed out.
        try { lm.removeUpdates(listener) } catch (_: Exception) {}

        // Если свежий фикс не пришёл — берём самый точный кэш не старше 10 минут
        return best[0]
            ?: providers.mapNotNull { p ->
                try { lm.getLastKnownLocation(p) } catch (_: Exception) { null }
            }
            .filter { System.currentTimeMillis() - it.time < 10 * 60 * 1000 }
            .minByOrNull { it.accuracy }
    }
}
