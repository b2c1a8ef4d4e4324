// Stand-in for a hosted model API (Anthropic `/messages` and OpenAI-compatible `/chat/completions`): an HTTPS server
// on loopback that answers each request from its own text through answer.sh, like the claude and codex stand-ins.
// Its self-signed certificate is in <dir>/standin.p12 (PKCS12, password "changeit"), which a client trusts: a test
// through sslContext(), the app with -Djavax.net.ssl.trustStore=<dir>/standin.p12 -Djavax.net.ssl.trustStorePassword=changeit.
// Manual run: mvn -q compile exec:java -Dexec.mainClass=com.lorrotor.hopshell.standin.ModelStandInKt -Dexec.args="8443 target/standin"
// then add a custom provider with base address https://127.0.0.1:8443/v1 in Settings → AI.
package com.lorrotor.hopshell.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** Serves on [port] (0: any free one); [key], when set, is the only key it takes, else any non-blank one. */
class ModelStandIn(dir: File, port: Int = 0, private val key: String? = null, private val stubs: File = File("stubs")) : AutoCloseable {
    val store = File(dir, "standin.p12")

    init {
        if (!store.exists()) {
            dir.mkdirs()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.path, "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
            check(made == 0) { "keytool failed" }
        }
    }

    /** Holds the certificate both as the server's key and as the only trusted one. */
    fun sslContext(): SSLContext {
        val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASSWORD.toCharArray()) }
        val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        return SSLContext.getInstance("TLS").apply { init(km.keyManagers, tm.trustManagers, null) }
    }

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        createContext("/") { runCatching { handle(it) }; it.close() }
        start()
    }

    val baseUrl: String get() = "https://127.0.0.1:${server.address.port}/v1"

    private fun handle(ex: HttpExchange) {
        val anthropic = ex.requestURI.path.endsWith("/messages")
        if (!anthropic && !ex.requestURI.path.endsWith("/chat/completions")) return reply(ex, 404, error("No such endpoint"))
        val given = if (anthropic) ex.requestHeaders.getFirst("x-api-key")
        else ex.requestHeaders.getFirst("authorization")?.removePrefix("Bearer ")
        if (given.isNullOrBlank() || key != null && given != key) return reply(ex, 401, error("Invalid API key"))
        val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        val model = body["model"]?.jsonPrimitive?.content
        val prompt = body["messages"]?.jsonArray?.lastOrNull()?.jsonObject?.get("content")?.jsonPrimitive?.content
        if (model == null || prompt == null || anthropic && ex.requestHeaders.getFirst("anthropic-version") == null) {
            return reply(ex, 400, error("Malformed request"))
        }
        val text = answer(prompt)
        reply(ex, 200, buildJsonObject {
            put("model", model)
            if (anthropic) putJsonArray("content") { addJsonObject { put("type", "text"); put("text", text) } }
            else putJsonArray("choices") { addJsonObject { put("index", 0); putJsonObject("message") { put("role", "assistant"); put("content", text) } } }
        })
    }

    private fun answer(prompt: String): String {
        val p = ProcessBuilder("/bin/sh", File(stubs, "answer.sh").path).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        p.outputStream.use { it.write(prompt.toByteArray()) }
        return p.inputStream.readBytes().decodeToString().also { p.waitFor() }
    }

    private fun error(message: String) = buildJsonObject { putJsonObject("error") { put("message", message) } }

    private fun reply(ex: HttpExchange, status: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("content-type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    companion object {
        const val PASSWORD = "changeit"
    }
}

fun main(args: Array<String>) {
    val s = ModelStandIn(File(args.getOrElse(1) { "target/standin" }), args.getOrNull(0)?.toInt() ?: 8443)
    println("Model stand-in at ${s.baseUrl}; trust store ${s.store.absolutePath} (password ${ModelStandIn.PASSWORD})")
}
