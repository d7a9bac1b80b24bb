package ru.zenvonex.prohodnaya

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat

/** Пуш-уведомления планшета. */
object Пуш {
    const val КАНАЛ = "push"

    /** Если планшет привязан, заводит канал для пушей; иначе ничего не делает. */
    fun изХранилища(контекст: Context) {
        if (Хранилище(контекст).токенПланшета == null) return
        NotificationManagerCompat.from(контекст).createNotificationChannel(
            NotificationChannelCompat.Builder(КАНАЛ, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Уведомления проходной")
                .build()
        )
    }
}
