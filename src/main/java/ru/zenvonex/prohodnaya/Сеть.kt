/*
 * Wraps the passage server's JSON HTTP API: admin login, the employee list for the tablet's site,
 * and writing a card tag to an employee. Each public call goes through запрос, which opens a new
 * HttpURLConnection to адрес plus the path. It sends an optional bearer token and JSON body, then
 * returns the body text or throws IOException. адрес is read on every access, so setting the
 * system property before a call changes the target server.
 */
package ru.zenvonex.prohodnaya

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Запросы к серверу проходной. Ответ не 2xx — исключение с текстом поля `error`. */
object Сеть {
    data class Сотрудник(val id: Long, val имя: String, val табельный: String)

    /** Адрес сервера: системное свойство `prohodnaya.server`, иначе из сборки. */
    val адрес: String
        get() = System.getProperty("prohodnaya.server") ?: BuildConfig.SERVER

    /** Токен администратора. */
    fun войти(логин: String, пароль: String): String =
        JSONObject(запрос("POST", "/api/login", null, JSONObject().put("login", логин).put("password", пароль)))
            .getString("token")

    /** Сотрудники объекта, к которому привязан планшет. */
    fun сотрудники(токенПланшета: String): List<Сотрудник> {
        // The reply must be a JSON array whose elements all carry id, name and number; a missing
        // key makes org.json throw JSONException instead of returning a partial list.
        val список = JSONArray(запрос("GET", "/api/employees", токенПланшета, null))
        return (0 until список.length()).map {
            val сотрудник = список.getJSONObject(it)
            Сотрудник(сотрудник.getLong("id"), сотрудник.getString("name"), сотрудник.getString("number"))
        }
    }

    fun записатьМетку(токенАдмина: String, id: Long, номер: String, подпись: String) {
        запрос("POST", "/api/tags", токенАдмина, JSONObject().put("employee", id).put("tag", номер).put("label", подпись))
    }

    private fun запрос(метод: String, путь: String, токен: String?, тело: JSONObject?): String {
        val связь = URL(адрес + путь).openConnection() as HttpURLConnection
        try {
            связь.requestMethod = метод
            связь.connectTimeout = 10_000
            связь.readTimeout = 20_000
            if (токен != null) связь.setRequestProperty("Authorization", "Bearer $токен")
            if (тело != null) {
                связь.doOutput = true
                связь.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                связь.outputStream.use { it.write(тело.toString().toByteArray()) }
            }
            val код = связь.responseCode
            val удача = код in 200..299
            // For a non-2xx code the body comes from errorStream, which can be null; the text is
            // then empty rather than an exception.
            val ответ = (if (удача) связь.inputStream else связь.errorStream)?.use { String(it.readBytes()) } ?: ""
            // The message is the server's "error" field when the body is JSON that has one;
            // otherwise it is, for example, "HTTP 500" for a 500 with an empty body.
            if (!удача) throw IOException(runCatching { JSONObject(ответ).getString("error") }.getOrElse { "HTTP $код" })
            return ответ
        } finally {
            // Runs on both return and throw, so the connection is released even when the
            // IOException above is raised.
            связь.disconnect()
        }
    }
}
