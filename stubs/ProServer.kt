// A stand-in for the vendor's licence and billing server, the one ProLink talks to (see ProLink.kt for
// the protocol). It listens on loopback and sells nothing: every check reads Free, Unlink is accepted, and
// checkouts, links, restores and asks are refused with a message. Start it as the README says, then run
// the app with -Dbinkline.server=<the address it prints>.
package stubs

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress

open class ProServer(port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val uri get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/v1/") { x ->
            val asked = runCatching { Json.parseToJsonElement(x.requestBody.readAllBytes().decodeToString()).jsonObject }
            val (status, json) = answer(x.requestURI.path.removePrefix("/v1/"), asked.getOrDefault(JsonObject(emptyMap())))
            val body = json.toString().toByteArray()
            x.responseHeaders.add("Content-Type", "application/json")
            x.sendResponseHeaders(status, body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    /** The HTTP status and JSON that answer one call. */
    protected open fun answer(call: String, body: JsonObject): Pair<Int, JsonObject> = when (call) {
        "check" -> 200 to buildJsonObject { put("state", "FREE"); put("plan", "none"); put("macs", JsonArray(emptyList())) }
        "unlink" -> 200 to JsonObject(emptyMap())
        else -> 403 to buildJsonObject { put("code", if (call == "ask") "not_pro" else "refused"); put("message", REFUSED) }
    }

    companion object {
        const val REFUSED = "Not available: this is a stand-in for the licence server, and it sells nothing."
    }
}

fun main(args: Array<String>) {
    val s = ProServer(args.firstOrNull()?.toInt() ?: 8787).start()
    println("Stand-in licence server on ${s.uri}: run the app with -Dbinkline.server=${s.uri}")
}
