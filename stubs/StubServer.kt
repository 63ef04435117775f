/*
 * Stands in for the store's server, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers the calls the app makes, from the users, products and companies in shop.json.
 * Quotes are made by the app's POST and kept in memory.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class StubServer {
    private val shop: JsonObject = JsonParser.parseString(
        StubServer::class.java.getResource("/shop.json")!!.readText()).asJsonObject
    private val quotes = ArrayList<JsonObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The address under which the app's calls are served, with its trailing slash. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}$BASE_PATH"

    /** The JSON bodies of the quotes posted so far, in order. */
    val postedQuotes: List<JsonObject> get() = synchronized(quotes) { quotes.toList() }

    init {
        server.createContext(BASE_PATH) { exchange ->
            val answer = try {
                route(exchange)
            } catch (e: RuntimeException) {
                error(400, "Solicitud inválida")
            }
            val bytes = answer.second.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(answer.first, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange): Pair<Int, JsonElement> {
        val path = exchange.requestURI.path.removePrefix(BASE_PATH)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val query = params(exchange.requestURI.rawQuery)
        return when ("${exchange.requestMethod} $path") {
            "POST login" -> login(params(body))
            "GET quotes" -> ok(quotesOf(query["userid"]))
            "GET quotes/search" -> searchQuotes(query["userid"], query["search"].orEmpty())
            "GET quote" -> quote(query["id"])
            "POST quote" -> placeQuote(JsonParser.parseString(body).asJsonObject)
            "GET product" -> product(query["sku"])
            "GET products/search" -> searchProducts(query["name"].orEmpty())
            "GET companies" -> ok(shop["companies"])
            else -> error(404, "Recurso no encontrado")
        }
    }

    private fun login(form: Map<String, String>): Pair<Int, JsonElement> {
        val user = users().firstOrNull {
            it["email"].asString == form["username"] && it["password"].asString == form["password"]
        } ?: return error(401, "Usuario o contraseña incorrectos")
        val answer = JsonObject()
        answer.add("id", user["id"])
        answer.add("name", user["name"])
        answer.add("username", user["email"])
        answer.add("location", user["location"])
        answer.add("avatar", user["avatar"])
        return ok(answer)
    }

    /** A user's quotes in the list form: date, id, nit, name, sucursal and total. */
    private fun quotesOf(userId: String?): JsonArray {
        val list = JsonArray()
        synchronized(quotes) {
            quotes.filter { it["userid"].asString == userId }.forEach { quote ->
                val row = JsonObject()
                for (key in arrayOf("date", "id", "nit", "name", "sucursal", "total")) row.add(key, quote[key])
                list.add(row)
            }
        }
        return list
    }

    private fun searchQuotes(userId: String?, text: String): Pair<Int, JsonElement> {
        val found = JsonArray()
        quotesOf(userId).map { it.asJsonObject }.filter {
            it["name"].asString.contains(text, true) || it["nit"].asString.contains(text, true)
        }.forEach { found.add(it) }
        return if (found.size() == 0) error(404, "No se encontraron cotizaciones") else ok(found)
    }

    private fun quote(id: String?): Pair<Int, JsonElement> {
        val quote = synchronized(quotes) { quotes.firstOrNull { it["id"].asString == id } }
            ?: return error(404, "Cotización no encontrada")
        val full = quote.deepCopy()
        full.remove("userid")
        full.addProperty("phone", quote["phone"].asString.filter { it.isDigit() }.ifEmpty { "0" }.toLong())
        full.add("totalQuote", quote["total"].asJsonObject["amount"])
        val prods = JsonArray()
        for (item in quote["items"].asJsonArray.map { it.asJsonObject }) {
            val product = findProduct(item["sku"].asString)
            val prod = JsonObject()
            prod.add("sku", item["sku"])
            prod.addProperty("qty", item["qty"].asInt)
            prod.addProperty("amount", item["amount"].asDouble)
            prod.add("title", product?.get("title"))
            prod.add("image", product?.get("image"))
            prods.add(prod)
        }
        val answer = JsonObject()
        answer.add("quote", full)
        answer.add("prods", prods)
        return ok(answer)
    }

    private fun placeQuote(posted: JsonObject): Pair<Int, JsonElement> {
        val user = users().firstOrNull { it["id"].asString == posted["userid"]?.asString }
            ?: return error(400, "Usuario desconocido")
        if (posted["items"]?.asJsonArray?.size() ?: 0 == 0) return error(400, "La cotización no tiene productos")
        val quote = posted.deepCopy()
        val answer = JsonObject()
        synchronized(quotes) {
            quote.addProperty("id", quotes.size + 1)
            quote.add("sucursal", user["location"])
            quotes.add(quote)
            answer.addProperty("quoteid", quotes.size)
        }
        return ok(answer)
    }

    private fun product(sku: String?): Pair<Int, JsonElement> =
        findProduct(sku)?.let { ok(it) } ?: error(404, "Producto no encontrado")

    private fun searchProducts(name: String): Pair<Int, JsonElement> {
        val found = JsonArray()
        products().filter { name.isNotBlank() && it["title"].asString.contains(name, true) }.forEach {
            val row = JsonObject()
            row.add("productname", it["title"])
            row.add("sku", it["sku"])
            found.add(row)
        }
        return if (found.size() == 0) error(404, "No se encontraron productos") else ok(found)
    }

    private fun users() = shop["users"].asJsonArray.map { it.asJsonObject }

    private fun products() = shop["products"].asJsonArray.map { it.asJsonObject }

    private fun findProduct(sku: String?) = products().firstOrNull { it["sku"].asString == sku }

    private fun params(text: String?): Map<String, String> =
        text.orEmpty().split("&").filter { it.contains("=") }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun ok(body: JsonElement) = 200 to body

    private fun error(code: Int, message: String): Pair<Int, JsonElement> {
        val body = JsonObject()
        body.addProperty("error", "true")
        body.addProperty("response", message)
        return code to body
    }

    companion object {
        const val BASE_PATH = "/app/v1/index.php/"
    }
}
