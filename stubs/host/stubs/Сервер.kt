/*
 * Stand-in for the app's server, which can't be had here: the three calls of Сеть on a free local port,
 * answered from the data file stubs/host/server.json (admin logins, tablet tokens bound to sites or to none,
 * employees by site). It checks what it is sent, issues admin tokens at login and prints each card it writes.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Сервер(данные: File = File("stubs/host/server.json")) : AutoCloseable {
    private val data = JSONObject(данные.readText())
    private val токены = mutableSetOf<String>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** One line for each card written: employee, card number, label. */
    val записанные = mutableListOf<String>()

    val адрес: String
        get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/api/") { обмен ->
            val (код, ответ) = try {
                ответить(обмен.requestMethod + " " + обмен.requestURI.path, обмен)
            } catch (e: Exception) {
                400 to ошибка("не разобрать запрос: ${e.message}")
            }
            val байты = ответ.toString().toByteArray()
            обмен.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            обмен.sendResponseHeaders(код, байты.size.toLong())
            обмен.responseBody.use { it.write(байты) }
        }
        http.start()
    }

    private fun ответить(запрос: String, обмен: HttpExchange): Pair<Int, Any> = when (запрос) {
        "POST /api/login" -> {
            val тело = тело(обмен)
            val admins = data.getJSONArray("admins")
            val свой = (0 until admins.length()).map(admins::getJSONObject)
                .any { it.getString("login") == тело.getString("login") && it.getString("password") == тело.getString("password") }
            if (свой) 200 to JSONObject().put("token", UUID.randomUUID().toString().also { synchronized(токены) { токены += it } })
            else 401 to ошибка("неверный логин или пароль")
        }
        "GET /api/employees" -> {
            val объект = data.getJSONObject("tablets").opt(токен(обмен)) as? String
            200 to JSONArray(сотрудники().filter { объект != null && it.getString("site") == объект }
                .map { JSONObject().put("id", it.getLong("id")).put("name", it.getString("name")).put("number", it.getString("number")) })
        }
        "POST /api/tags" -> {
            val тело = тело(обмен)
            val сотрудник = сотрудники().firstOrNull { it.getLong("id") == тело.getLong("employee") }
            when {
                synchronized(токены) { токен(обмен) !in токены } -> 401 to ошибка("нужно войти заново")
                сотрудник == null -> 404 to ошибка("нет сотрудника ${тело.getLong("employee")}")
                else -> {
                    val строка = "карта: сотрудник ${сотрудник.getLong("id")} ${сотрудник.getString("name")}, " +
                        "номер ${тело.getString("tag")}, подпись ${тело.getString("label")}"
                    synchronized(записанные) { записанные += строка }
                    println(строка)
                    200 to JSONObject().put("ok", true)
                }
            }
        }
        else -> 404 to ошибка("нет такого запроса: $запрос")
    }

    private fun сотрудники(): List<JSONObject> {
        val все = data.getJSONArray("employees")
        return (0 until все.length()).map(все::getJSONObject)
    }

    private fun тело(обмен: HttpExchange) = JSONObject(String(обмен.requestBody.readBytes()))

    private fun токен(обмен: HttpExchange) = обмен.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun ошибка(текст: String) = JSONObject().put("error", текст)

    override fun close() = http.stop(0)
}
