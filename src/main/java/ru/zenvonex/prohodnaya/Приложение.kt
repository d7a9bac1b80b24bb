package ru.zenvonex.prohodnaya

import android.app.Application

/**
 * Application-класс: при старте процесса поднимает [Пуш] из хранилища.
 */
class Приложение : Application() {

    override fun onCreate() {
        super.onCreate()
        // Runs on every process start before any activity or service is created, so Пуш is
        // restored even for a background start.
        Пуш.изХранилища(this)
    }
}
