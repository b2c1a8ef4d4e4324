/*
 * Exercises each AI route end to end: the host CLIs claude and codex through runReview and
 * Reviewer.ask, AUTO's fallback from a host CLI to a stored-key API provider, and AiApi.ask
 * against a ModelStandIn over HTTPS in the ANTHROPIC and OPENAI formats. Every review is checked
 * the same way, by parsing the reply with AiAsk.parseReview and comparing one finding title per
 * file in [diff]. The stored-key test writes its key into a Keychain first and deletes it in a
 * finally block, so the key is removed even when an assertion fails.
 */
package com.lorrotor.hopshell.desktop

import com.lorrotor.hopshell.standin.ModelStandIn
import org.junit.jupiter.api.Assumptions.assumeTrue
import java.io.File
import java.net.http.HttpClient
import java.nio.file.Files
import javax.net.ssl.SSLContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/**
 * Asks on each route against the stand-ins: stubs/bin/claude and codex on this machine's PATH (set by the pom),
 * and the model API stand-in over HTTPS, in both shapes through AiApi.ask and on Auto's fallback with a stored key.
 */
class AiRoutesTest {
    /**
     * Two file sections, one modified and one created from /dev/null, so a review with one finding
     * per file yields exactly app.kt and notes.md.
     */
    private val diff = "diff --git a/app.kt b/app.kt\n--- a/app.kt\n+++ b/app.kt\n-val a = 1\n+val a = 2\n" +
        "diff --git a/notes.md b/notes.md\n--- /dev/null\n+++ b/notes.md\n+hello\n"

    /**
     * Keeps the last space-separated word of each finding title, so a title ending in notes.md
     * gives notes.md; the !! makes an unparseable reply fail right here.
     */
    private fun fileTitles(text: String) = AiAsk.parseReview(text)!!.findings.map { it.title.substringAfterLast(' ') }

    @Test
    fun `a diff review through host claude and codex gives a verdict and a finding per file`() {
        // Both host modes go through the same review and the same assertions; only via must
        // differ.
        for (mode in listOf(AiMode.HOST, AiMode.CODEX)) {
            val r = runReview(ReviewRequest("changes", diff, LocalHost), AiAsk.reviewPrompt(diff), mode, AiPrefs(), Keychain())
            val text = assertIs<AiAsk.Reply.Text>(r, r.toString())
            assertEquals(mode, text.via)
            assertEquals(AiAsk.Verdict.CONCERNS, AiAsk.parseReview(text.text)!!.verdict)
            assertEquals(listOf("app.kt", "notes.md"), fileTitles(text.text))
        }
        // The probe's output must name both CLIs, showing that both are found on PATH; the command
        // is given 15 as its timeout.
        assertEquals(setOf("claude", "codex"), GetStarted.probe(LocalHost.exec(AiAsk.cliProbeCommand(), 15).stdout))
    }

    @Test
    fun `explain names the selected command, and a command ask answers one command`() {
        val keys = Keychain()
        val dir = Files.createTempDirectory("explain").toString()
        // AUTO with a working host CLI answers through HOST; the temp dir is passed as the last
        // argument of this EXPLAIN ask.
        val explained = Reviewer.ask(LocalHost, AiAsk.explainPrompt("$ git log -3"), AiMode.AUTO, AiPrefs(), keys, AiAsk.Kind.EXPLAIN, dir)
        assertEquals(AiMode.HOST, explained.via)
        // Only the text before " (" is compared, so anything the reply adds in parentheses may
        // vary.
        assertEquals("`git` is the command here", (explained as AiAsk.Reply.Text).text.substringBefore(" ("))
        val req = ExplainRequest("df: /x: No such file", LocalHost)
        // The earlier explained reply and the error text from the ExplainRequest both go into
        // askPrompt, so this command ask builds on the previous answer.
        val cmd = Reviewer.ask(LocalHost, AiAsk.askPrompt(req, "how much disk is free", null, explained), AiMode.HOST, AiPrefs(), keys, AiAsk.Kind.COMMAND)
        assertEquals("df -h", AiAsk.parseCommand((cmd as AiAsk.Reply.Text).text)!!.command)
    }

    /** A host whose every command ends as [result]. */
    private fun host(result: ExecResult) = object : Host {
        override val id = "fake"
        override val title = "fake"
        override fun exec(command: String, timeoutSeconds: Long, input: ByteArray?) = result
        override fun openShell() = error("unused")
        override fun attach(guard: TmuxProtocol.TmuxGuard) = error("unused")
    }

    @Test
    fun `auto turns to the stored key only when the host asked nothing`() {
        // Keychain runs /usr/bin/security: macOS's, or a stand-in for it on this machine.
        assumeTrue(File("/usr/bin/security").canExecute())
        ModelStandIn(Files.createTempDirectory("standin").toFile(), key = "sk-test").use { api ->
            SSLContext.setDefault(api.sslContext())
            val p = ApiProvider(ApiProviders.newId(), "Stand-in", ApiFormat.ANTHROPIC, api.baseUrl, "claude-haiku-5-5")
            val ai = AiPrefs(AiMode.AUTO, p.id, 1024, ApiProviders.PRESETS + p)
            // A keychain name unique to this run, so keys stored by other runs cannot collide with
            // this one.
            val keys = Keychain("binkline-test-${System.nanoTime()}")
            assertTrue(storeKey(keys, p, "sk-test"))
            try {
                // Exit 1 with a key error means the CLI ran and failed, so AUTO must return that
                // error via HOST and not try the API.
                val asked = Reviewer.ask(host(ExecResult(1, "", "Invalid API key")), AiAsk.reviewPrompt(diff), AiMode.AUTO, ai, keys)
                assertEquals(AiMode.HOST, assertIs<AiAsk.Reply.Error>(asked).via)
                // Exit 127 with "not found" means the CLI is missing, and only then does AUTO go
                // on to the stored key and the API provider.
                val missing = Reviewer.ask(host(ExecResult(127, "", "not found")), AiAsk.reviewPrompt(diff), AiMode.AUTO, ai, keys)
                assertEquals(AiMode.API, missing.via)
                assertEquals(listOf("app.kt", "notes.md"), fileTitles((missing as AiAsk.Reply.Text).text))
            } finally {
                deleteKey(keys, p)
            }
        }
    }

    @Test
    fun `the API route reaches the model stand-in in both shapes, and a wrong key is refused`() {
        ModelStandIn(Files.createTempDirectory("standin").toFile(), key = "sk-test").use { api ->
            val client = HttpClient.newBuilder().sslContext(api.sslContext()).build()
            // The provider's base address is the setting that points the app at the stand-in.
            val claude = ApiProviders.normalize(listOf(ApiProvider(ApiProviders.newId(), "Stand-in", ApiFormat.ANTHROPIC, api.baseUrl, "claude-haiku-5-5"))).last()
            val review = AiApi.ask(claude, "sk-test", 1024, AiAsk.Kind.REVIEW, AiAsk.reviewPrompt(diff), client, null)
            assertEquals(AiMode.API, review.via)
            assertEquals(listOf("app.kt", "notes.md"), fileTitles((review as AiAsk.Reply.Text).text))
            // copy keeps the id and base URL, so the same server now answers in the OPENAI shape.
            val openAi = claude.copy(format = ApiFormat.OPENAI, model = "gpt-6-luna")
            // commandAsk may return null, hence the !!; "/srv" goes in the last argument, where
            // the review passed null.
            val cmd = AiApi.ask(openAi, "sk-test", 1024, AiAsk.Kind.COMMAND, AiAsk.commandAsk("list files here", null)!!, client, "/srv")
            assertEquals("ls -la", AiAsk.parseCommand((cmd as AiAsk.Reply.Text).text)!!.command)
            // A wrong key must come back as a Reply.Error whose message names the provider title,
            // the HTTP status and the server's reason.
            val refused = AiApi.ask(openAi, "sk-wrong", 1024, AiAsk.Kind.COMMAND, "Suggest", client, null) as AiAsk.Reply.Error
            assertEquals("Stand-in answered HTTP 401: Invalid API key. Check the key in Settings → AI", refused.message)
        }
    }
}
