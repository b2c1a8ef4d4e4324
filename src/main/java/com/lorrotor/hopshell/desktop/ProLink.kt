package com.lorrotor.hopshell.desktop

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread

/**
 * The client of the vendor's licence and billing server. Each call posts a JSON object to
 * `<server>/v1/<call>`: 200 with a JSON object is [Answer.Ok], 4xx with `{"code", "message"}` is
 * [Answer.Err], anything else, an unreachable server included, is [Answer.Down]. The calls, with what
 * they send and [what comes back]: check {key} [state, plan, day, month, macs, me]; checkout {token, key,
 * label, confirmed} [url]; link {token, key, label} [code, expiresAt]; poll {token} [key, state, plan once
 * done]; restore {email}; restore/finish {code, replace, label} [key, state, plan], or two_macs [macs];
 * unlink {key}; ask {key, kind, prompt, cwd} [text, day, month]. Codes read here: already_pro, maybe_pro,
 * two_macs, gone, not_pro.
 *
 * The server is [DEFAULT] unless the `binkline.server` system property names another. This Mac's
 * Pro key stays in the Keychain and goes with checks, Buy, Link, asks and Unlink. Nothing here runs
 * at construction, so it is cheap on the UI thread.
 */
class ProLink(
    private val server: String = System.getProperty("binkline.server") ?: DEFAULT,
    private val keys: Keychain = Keychain(service = "Binkline Pro", oldService = "Hopshell Pro"),
) {
    private val http by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build() }
    private val label by lazy { runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("Mac") }
    @Volatile private var onDone: (ProStatus) -> Unit = {}
    @Volatile private var notPro = false

    /** The last known quota and Macs; kept while the server is down. */
    @Volatile var info: ProInfo? = null
        private set

    /** The last ask found this Mac's Pro key unknown or revoked. */
    @Volatile var gone = false
        private set

    /** Called with the new status when a Buy or Link started here completes. */
    fun setOnDone(onDone: (ProStatus) -> Unit) { this.onDone = onDone }

    /** The plan now; null when it can't be told, so the caller keeps the last status. */
    fun check(): ProStatus? {
        val key = try { key() } catch (_: IOException) { return null }
        val j = (post("check", "key" to key) as? Answer.Ok)?.json ?: return null
        info = ProInfo(j.long("day"), j.long("month"), j.macs(), j.str("me"))
        return status(j)
    }

    fun ask(kind: AiAsk.Kind, prompt: String, cwd: String?): AiAsk.Reply {
        gone = false
        notPro = false
        // Without a key the text is not sent at all.
        val key = try { key() } catch (e: IOException) { return fail(e.message!!) }
            ?: return fail("Binkline AI needs Pro.").also { notPro = true }
        return when (val a = post("ask", "key" to key, "kind" to kind.name, "prompt" to prompt, "cwd" to cwd)) {
            is Answer.Ok -> {
                info = (info ?: ProInfo(null, null, emptyList())).copy(day = a.json.long("day"), month = a.json.long("month"))
                AiAsk.Reply.Text(a.json.str("text") ?: "", AiMode.BINKLINE)
            }
            is Answer.Err -> { gone = a.code == "gone"; notPro = a.code == "not_pro"; fail(message(a)) }
            Answer.Down -> fail(DOWN)
        }
    }

    /** Whether the last ask was refused as not Pro; reading clears it. */
    fun takeNotPro(): Boolean = notPro.also { notPro = false }

    /** The checkout page to open. [confirmed]: buy even where the server thinks this may be Pro already. */
    fun checkoutStart(confirmed: Boolean): Result<URI> = start("checkout", "confirmed" to confirmed) {
        // Only a web page is opened, whatever the server sends.
        URI(it.str("url")!!).also { u -> require(u.scheme == "https") { "The checkout address isn't https." } }
    }

    /** A code to type in the Android app, so this Mac joins that plan. */
    fun linkStart(): Result<LinkCode> = start("link") { LinkCode(it.str("code")!!, it.long("expiresAt")!!) }

    /** Asks the server to mail a restore code; null when it did, else a message. */
    fun restoreStart(email: String): String? = when (val a = post("restore", "email" to email)) {
        is Answer.Ok -> null
        is Answer.Err -> message(a)
        Answer.Down -> DOWN
    }

    /** [replace]: "" to replace no Mac, else the id of the Mac this one replaces. */
    fun restoreFinish(code: String, replace: String): Restore =
        when (val a = post("restore/finish", "code" to code, "replace" to replace, "label" to label)) {
            is Answer.Ok -> collect(a.json)?.let { Restore.Collected(it) } ?: Restore.Error(KEYCHAIN)
            is Answer.Err -> if (a.code == "two_macs") Restore.TwoMacs(a.json.macs()) else Restore.Error(message(a))
            Answer.Down -> Restore.Error(DOWN)
        }

    /** Takes this Mac off its plan and forgets its key; false when either could not be done. */
    fun unlink(): Boolean {
        val key = try { key() } catch (_: IOException) { return false }
        // A key the server no longer knows is as good as unlinked.
        val a = key?.let { post("unlink", "key" to it) }
        if (a != null && a !is Answer.Ok && (a as? Answer.Err)?.code != "gone") return false
        info = null
        return runCatching { keys.delete(ACCOUNT) }.getOrDefault(false)
    }

    /** Starts a Buy or Link under a new one-time token, then polls for its end in the background. */
    private fun <T> start(call: String, vararg more: Pair<String, Any?>, read: (JsonObject) -> T): Result<T> {
        val key = try { key() } catch (e: IOException) { return Result.failure(e) }
        val token = UUID.randomUUID().toString()
        return when (val a = post(call, "token" to token, "key" to key, "label" to label, *more)) {
            is Answer.Ok -> runCatching { read(a.json) }.onSuccess { poll(token) }
            is Answer.Err -> Result.failure(
                when (a.code) {
                    "already_pro" -> AlreadyPro(status(a.json))
                    "maybe_pro" -> MaybePro(message(a))
                    else -> Exception(message(a))
                }
            )
            Answer.Down -> Result.failure(IOException(DOWN))
        }
    }

    /** Asks every few seconds, for up to half an hour, until the token's Buy or Link ends. */
    private fun poll(token: String) = thread(isDaemon = true, name = "pro-poll") {
        val end = System.currentTimeMillis() + 30 * 60_000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(3_000)
            when (val s = step(token)) {
                is Step.Done -> return@thread onDone(s.status)
                is Step.Failed -> return@thread
                Step.Waiting, is Step.Retry -> {}
            }
        }
    }

    private fun step(token: String): Step = when (val a = post("poll", "token" to token)) {
        is Answer.Ok -> if (a.json.str("key") == null) Step.Waiting
            else collect(a.json)?.let { Step.Done(it) } ?: Step.Failed(KEYCHAIN)
        is Answer.Err -> Step.Failed(message(a))
        Answer.Down -> Step.Retry()
    }

    /** Keeps the key an answer carries and returns its status; null when the Keychain won't take it. */
    private fun collect(j: JsonObject): ProStatus? =
        if (runCatching { keys.store(ACCOUNT, j.str("key")!!) }.getOrDefault(false)) status(j) else null

    /** This Mac's Pro key, or null when none is stored; throws when the Keychain can't tell. */
    private fun key(): String? {
        val found = runCatching { keys.read(ACCOUNT) ?: if (keys.absent(ACCOUNT)) "" else null }.getOrNull()
        return (found ?: throw IOException(KEYCHAIN)).ifEmpty { null }
    }

    private fun post(call: String, vararg fields: Pair<String, Any?>): Answer = try {
        val body = JsonObject(
            fields.associate { (k, v) -> k to if (v is Boolean) JsonPrimitive(v) else v?.let { JsonPrimitive("$it") } ?: JsonNull }
        )
        val request = HttpRequest.newBuilder(URI("${server.trimEnd('/')}/v1/$call"))
            .timeout(Duration.ofSeconds(if (call == "ask") 120 else 20))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        val json = Json.parseToJsonElement(response.body()).jsonObject
        when (response.statusCode()) {
            200 -> Answer.Ok(json)
            in 400..499 -> Answer.Err(json.str("code") ?: "error", json)
            else -> Answer.Down
        }
    } catch (_: Exception) {
        Answer.Down
    }

    private fun status(j: JsonObject) =
        ProStatus(ProState.entries.firstOrNull { it.name == j.str("state") } ?: ProState.FREE, j.str("plan") ?: "none")

    private fun message(a: Answer.Err) = a.json.str("message") ?: "The server said no (${a.code})."

    private fun fail(message: String) = AiAsk.Reply.Error(message, nothingAsked = true, mode = AiMode.BINKLINE)

    private fun JsonObject.str(k: String) = (get(k) as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun JsonObject.long(k: String) = (get(k) as? JsonPrimitive)?.longOrNull

    private fun JsonObject.macs() = (get("macs") as? JsonArray).orEmpty().mapNotNull { m ->
        (m as? JsonObject)?.let { ProMac(it.str("id") ?: return@mapNotNull null, it.str("label") ?: "", it.long("lastSeen")) }
    }

    companion object {
        const val DEFAULT = "https://api.acmeworks.example/binkline"
        private const val ACCOUNT = "this-mac"
        private const val DOWN = "The Binkline server couldn't be reached. Check the connection and try again."
        private const val KEYCHAIN = "The Keychain couldn't be used; it may be locked."
        private val CODE = Regex("(?:^|&)code=([A-Za-z0-9-]{4,64})(?:&|$)")

        /** The code in a restore link, `binkline://restore?code=…`; null for any other URI. */
        fun restoreCode(uri: URI): String? =
            if (uri.scheme == "binkline" && uri.host == "restore") CODE.find(uri.rawQuery ?: "")?.groupValues?.get(1) else null
    }
}
