/*
 * Sends one prompt to a hosted model over HTTPS and turns the response into an AiAsk.Reply. ask
 * builds a JSON body holding a single user message, picks the endpoint path and auth headers by
 * the provider's format, and posts it. A network failure, a non-200 status or an empty answer
 * becomes an Error reply; a 200 body is read by the matching text extractor. The default
 * HttpClient is built lazily on first use and then reused.
 */
package com.lorrotor.hopshell.desktop

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** A hosted model over HTTPS with the user's key: Anthropic's `/messages` or the OpenAI-compatible `/chat/completions`. */
object AiApi {
    /**
     * Inclusive bounds: 256 and 32_000 are both in range.
     */
    val MAX_TOKENS_RANGE = 256..32_000

    /**
     * One letter or digit, then up to 99 more from the allowed set, so 1 to 100 characters;
     * matches checks the whole string.
     */
    private val MODEL = Regex("[A-Za-z0-9][A-Za-z0-9._:/@+-]{0,99}")

    /** A model name a provider could know: no blanks, spaces or control characters, at most 100 characters. */
    fun validModel(model: String): Boolean = MODEL.matches(model)

    /**
     * The 15-second limit covers connecting only; each request carries its own 120-second timeout.
     */
    private val shared: HttpClient by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build() }

    /**
     * One ask to [p] at its base address. [client] replaces the default one (which trusts the system's certificates);
     * [cwd], the terminal's folder, goes after the prompt.
     */
    fun ask(p: ApiProvider, key: String, maxTokens: Int, kind: AiAsk.Kind, prompt: String, client: HttpClient?, cwd: String?): AiAsk.Reply {
        val anthropic = p.format == ApiFormat.ANTHROPIC
        val body = buildJsonObject {
            put("model", p.model)
            // OpenAI's own newer models refuse max_tokens; compatible services know only it.
            put(if (p.id == ApiProviders.OPENAI_ID) "max_completion_tokens" else "max_tokens", maxTokens)
            putJsonArray("messages") {
                // The folder goes after a blank line at the end of the prompt, and only when cwd
                // is non-null.
                addJsonObject { put("role", "user"); put("content", prompt + (cwd?.let { "\n\nThe terminal's folder: $it" } ?: "")) }
            }
        }
        val request = HttpRequest.newBuilder(URI(ApiProviders.cleanUrl(p.baseUrl) + if (anthropic) "/messages" else "/chat/completions"))
            .timeout(Duration.ofSeconds(120))
            .header("content-type", "application/json")
            .apply { if (anthropic) header("x-api-key", key).header("anthropic-version", "2023-06-01") else header("authorization", "Bearer $key") }
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build()
        val r = try {
            (client ?: shared).send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            // Only IOException becomes a reply; the reply leaves nothingAsked false.
            return AiAsk.Reply.Error("Could not reach ${p.host}: ${e.message ?: e.javaClass.simpleName}", mode = AiMode.API)
        }
        // Null when the body is not a JSON object; the same value serves both the error and the
        // success path.
        val json = runCatching { Json.parseToJsonElement(r.body()).jsonObject }.getOrNull()
        if (r.statusCode() != 200) {
            // Any missing field makes this null. For example, a 401 whose body has error.message
            // "bad key" yields "<name> answered HTTP 401: bad key. Check the key in Settings →
            // AI".
            val said = runCatching { json!!["error"]!!.jsonObject["message"]!!.jsonPrimitive.content }.getOrNull()
            val hint = if (r.statusCode() == 401 || r.statusCode() == 403) ". Check the key in Settings → AI" else ""
            return AiAsk.Reply.Error("${p.name} answered HTTP ${r.statusCode()}${said?.let { ": $it" } ?: ""}$hint", mode = AiMode.API)
        }
        // A missing field or a non-JSON body becomes null, which is reported as "gave no answer".
        val text = runCatching { if (anthropic) anthropicText(json!!) else openAiText(json!!) }.getOrNull()
        return if (text.isNullOrBlank()) AiAsk.Reply.Error("${p.name} gave no answer.", mode = AiMode.API)
        else AiAsk.Reply.Text(text.trim(), AiMode.API)
    }

    /**
     * Joins the text of every block whose type is "text" and skips all other block types.
     */
    private fun anthropicText(json: JsonObject): String = json["content"]!!.jsonArray.map { it.jsonObject }
        .filter { it["type"]?.jsonPrimitive?.content == "text" }.joinToString("") { it["text"]!!.jsonPrimitive.content }

    /**
     * Reads only the first choice's message content.
     */
    private fun openAiText(json: JsonObject): String =
        json["choices"]!!.jsonArray[0].jsonObject["message"]!!.jsonObject["content"]!!.jsonPrimitive.content
}
