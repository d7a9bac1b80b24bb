package ru.zenvonex.prohodnaya

import android.nfc.Tag

/** Номер метки: байты её идентификатора по порядку, в шестнадцатеричном виде заглавными буквами. */
fun номерМетки(метка: Tag): String = метка.id.joinToString("") { "%02X".format(it) }
