/*
 * Backend stand-in: a small local replacement for the TV backend, which is not part of this project.
 * It serves real HTTP on 127.0.0.1 (the JDK's com.sun.net.httpserver) with the three calls the app makes,
 * working from a data file (stubs/backend-data.json: accounts, one template, dishes) that it reads again
 * whenever it changes, and it serves the dish images under stubs/images/.
 */
package com.example.tvdisplay.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class BackendStandIn(private val root: File, private val dataFile: File = File(root, "backend-data.json")) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val gson = Gson()
    private val currentTokens = mutableMapOf<Int, String>()   // tv id -> its valid token
    private val supersededTokens = mutableMapOf<String, Int>() // token replaced by a later login -> tv id
    private val loadedVersions = mutableMapOf<Int, Int>()      // tv id -> data version it was last given
    private var dataText = ""
    private var data = JsonObject()
    private var dataVersion = 0

    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): BackendStandIn {
        server.createContext("/tv-api/tv-login.php") { answer(it, login(form(it))) }
        server.createContext("/tv-api/get-display-data.php") { answer(it, displayData(query(it))) }
        server.createContext("/tv-heartbeat.php") { answer(it, heartbeat(form(it))) }
        server.createContext("/images/") { serveImage(it) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun login(params: Map<String, String>): JsonObject {
        val account = params["account"].orEmpty()
        val password = params["password"].orEmpty()
        if (account.isEmpty() || password.isEmpty()) return failure(400, "账号和密码不能为空")
        val entry = accounts().firstOrNull { it["account"].asString == account }
        if (entry == null || entry["password"].asString != password) return failure(403, "账号或密码错误")
        val tvId = entry["tv_id"].asInt
        currentTokens[tvId]?.let { supersededTokens[it] = tvId }
        val token = UUID.randomUUID().toString().replace("-", "")
        currentTokens[tvId] = token
        return success(displayDataOf(entry, token))
    }

    @Synchronized
    private fun displayData(params: Map<String, String>): JsonObject {
        val tvId = params["tv_id"]?.toIntOrNull() ?: 0
        val token = params["token"].orEmpty()
        if (token.isEmpty() || currentTokens[tvId] != token) return failure(401, "登录已过期，请重新登录")
        val entry = accounts().first { it["tv_id"].asInt == tvId }
        return success(displayDataOf(entry, token))
    }

    @Synchronized
    private fun heartbeat(params: Map<String, String>): JsonObject {
        val tvId = params["tv_id"]?.toIntOrNull() ?: 0
        val token = params["token"].orEmpty()
        val needRefresh = when {
            supersededTokens[token] == tvId -> 2
            token.isEmpty() || currentTokens[tvId] != token -> return failure(401, "登录已失效")
            loadedVersions[tvId] != currentDataVersion() -> 1
            else -> 0
        }
        return success(JsonObject().apply { addProperty("need_refresh", needRefresh) })
    }

    /** Notes that this TV now has the data as it is, and builds it: the dishes cut into pages of visible cells. */
    private fun displayDataOf(account: JsonObject, token: String): JsonObject {
        val current = currentData()
        loadedVersions[account["tv_id"].asInt] = dataVersion
        val template = current["template"].asJsonObject
        val cols = template["cols"].asInt
        val rows = template["rows"].asInt
        val merges = JsonParser.parseString(template["merge_cells"]?.asString ?: "[]").asJsonArray
        val covered = merges.map { it.asJsonObject }.flatMap { m ->
            val (row, col) = m["row"].asInt to m["col"].asInt
            (row until row + m["rowspan"].asInt).flatMap { r -> (col until col + m["colspan"].asInt).map { r * cols + it } }
                .filter { it != row * cols + col }
        }.toSet()
        val perPage = maxOf(1, cols * rows - covered.size)
        val dishes = current["dishes"].asJsonArray.map { it.asJsonObject }.map { dish ->
            JsonObject().apply {
                for (key in listOf("id", "dish_name", "dish_price", "unit")) add(key, dish[key])
                addProperty("image_url", dish["image"]?.asString?.let { baseUrl + it } ?: "")
            }
        }
        val pages = JsonArray().apply {
            dishes.chunked(perPage).forEach { page -> add(JsonArray().apply { page.forEach { add(it) } }) }
        }
        return JsonObject().apply {
            add("tv", JsonObject().apply {
                add("id", account["tv_id"])
                add("name", account["tv_name"])
                addProperty("token", token)
            })
            add("template", template)
            add("pages", pages)
            addProperty("total_pages", pages.size())
        }
    }

    private fun accounts() = currentData()["accounts"].asJsonArray.map { it.asJsonObject }

    private fun currentDataVersion(): Int {
        currentData()
        return dataVersion
    }

    /** The data file, read again when its text has changed since the last read. */
    private fun currentData(): JsonObject {
        val text = dataFile.readText()
        if (text != dataText) {
            data = JsonParser.parseString(text).asJsonObject
            dataText = text
            dataVersion++
        }
        return data
    }

    private fun serveImage(exchange: HttpExchange) {
        val file = File(root, exchange.requestURI.path.removePrefix("/"))
        val inside = file.canonicalPath.startsWith(File(root, "images").canonicalPath + File.separator)
        if (!inside || !file.isFile) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, file.length())
            exchange.responseBody.use { it.write(file.readBytes()) }
        }
        exchange.close()
    }

    private fun success(payload: JsonObject) = JsonObject().apply {
        addProperty("code", 200)
        addProperty("msg", "ok")
        add("data", payload)
    }

    private fun failure(code: Int, msg: String) = JsonObject().apply {
        addProperty("code", code)
        addProperty("msg", msg)
        add("data", null)
    }

    private fun answer(exchange: HttpExchange, body: JsonObject) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun query(exchange: HttpExchange) = decode(exchange.requestURI.rawQuery.orEmpty())

    private fun form(exchange: HttpExchange) = decode(exchange.requestBody.readBytes().decodeToString())

    private fun decode(encoded: String): Map<String, String> = encoded.split("&").filter { "=" in it }
        .associate { pair -> pair.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it[1] } }
}
