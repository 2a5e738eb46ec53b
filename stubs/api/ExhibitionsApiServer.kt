// Stand-in for the exhibitions API server that both network services call (the real one can't be
// had here). It serves the records of a JSON data file: POST <base>/exhibition/getAllList pages,
// filters (isHistory) and sorts (sortField, sortOrder) them; HEAD <base> answers 200.
// Start: mvn -q compile exec:java -Dexec.mainClass=api.ExhibitionsApiServer -Dexec.args="PORT [FILE]"
package api

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate

class ExhibitionsApiServer(private val records: List<JsonObject>, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The base URL to give the services through -Dpwsf.api.url. */
    val url: String get() = "http://127.0.0.1:${server.address.port}$BASE_PATH"

    init {
        server.createContext(BASE_PATH) { exchange ->
            try { handle(exchange) } finally { exchange.close() }
        }
    }

    fun start(): ExhibitionsApiServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        when {
            exchange.requestMethod == "HEAD" && path == BASE_PATH -> exchange.sendResponseHeaders(200, -1)
            exchange.requestMethod == "POST" && path == "$BASE_PATH/exhibition/getAllList" -> {
                val request = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
                val body = getAllList(request).toString().toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    /** Answers one getAllList request: {code, message, data: {records, total, size, current, pages}}. */
    fun getAllList(request: JsonObject): JsonObject {
        val current = request.value("current")?.asInt ?: 1
        val pageSize = request.value("pageSize")?.asInt ?: 10
        val isHistory = request.value("isHistory")?.asBoolean ?: false
        var matching = records.filter { hasPassed(it) == isHistory }
        request.value("sortField")?.asString?.let { field ->
            matching = matching.sortedWith(compareBy(nullsLast()) { it.value(field)?.asString })
            if (request.value("sortOrder")?.asString == "desc") matching = matching.reversed()
        }
        val page = JsonArray().apply { matching.drop((current - 1) * pageSize).take(pageSize).forEach(::add) }
        val data = JsonObject().apply {
            add("records", page)
            addProperty("total", matching.size)
            addProperty("size", pageSize)
            addProperty("current", current)
            addProperty("pages", (matching.size + pageSize - 1) / pageSize)
        }
        return JsonObject().apply {
            addProperty("code", 0)
            addProperty("message", "success")
            add("data", data)
        }
    }

    private fun hasPassed(record: JsonObject): Boolean {
        val day = record.value("deadline_date")?.asString?.take(10) ?: return false
        return day < LocalDate.now().toString()
    }

    private fun JsonObject.value(name: String): JsonElement? = get(name)?.takeUnless { it.isJsonNull }

    companion object {
        private const val BASE_PATH = "/api"

        fun load(file: File): List<JsonObject> =
            JsonParser.parseString(file.readText()).asJsonArray.map { it.asJsonObject }

        @JvmStatic
        fun main(args: Array<String>) {
            val file = File(args.getOrElse(1) { "stubs/api/exhibitions.json" })
            val server = ExhibitionsApiServer(load(file), args.getOrElse(0) { "8080" }.toInt()).start()
            println("Exhibitions API stand-in serving ${file.path} at ${server.url}")
        }
    }
}
