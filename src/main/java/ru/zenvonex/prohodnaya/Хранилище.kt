/*
 * Typed accessors over one private SharedPreferences file. Each getter reads on every access and
 * each setter writes with apply, so separate Хранилище instances on the same context see one
 * shared set of values.
 */
package ru.zenvonex.prohodnaya

import android.content.Context

/** Настройки планшета в SharedPreferences. */
class Хранилище(контекст: Context) {
    private val prefs = контекст.getSharedPreferences("prohodnaya", Context.MODE_PRIVATE)

    var меткиВключены: Boolean
        get() = prefs.getBoolean("tags_on", false)
        set(value) = prefs.edit().putBoolean("tags_on", value).apply()

    var токенПланшета: String?
        get() = prefs.getString("tablet_token", null)
        set(value) = prefs.edit().putString("tablet_token", value).apply()

    var токенАдмина: String?
        get() = prefs.getString("admin_token", null)
        set(value) = prefs.edit().putString("admin_token", value).apply()
}
