/*
 * Checks the rules of AI answers as pure calls, with no tmux or window. These cover parsing a
 * review, a summary and a command out of model text, classifying a CLI's exit code and output, the
 * size limits on prompts and follow-ups, model name checks, and the AI setup round-tripping
 * through `AiStore`.
 */
package com.lorrotor.hopshell.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules of AI answers: parsing model output, reading a CLI's result, prompt limits and the saved AI setup. */
class AiAskTest {
    @Test
    fun `a review parses through Markdown dress, keeps titled findings and needs a verdict`() {
        // Worked case: "## FINDING: CRITICAL - SQL injection" loses its heading mark and comes
        // back as MEDIUM with the title after the dash. The LOW finding with no title is dropped,
        // and "high" with a TITLE line becomes HIGH.
        val r = AiAsk.parseReview(
            "Here you go.\n**VERDICT:** Concerns.\n## FINDING: CRITICAL - SQL injection\nWHY: string concat\nFIX: `bind it`\n" +
                "FINDING: LOW\nWHY: no title\nFINDING: high\nTITLE: Leaks a token\nWHY: logged\nFIX: redact\n",
        )!!
        assertEquals(AiAsk.Verdict.CONCERNS, r.verdict)
        assertEquals(
            listOf(
                AiAsk.Finding(AiAsk.Severity.MEDIUM, "SQL injection", "string concat", "bind it"),
                AiAsk.Finding(AiAsk.Severity.HIGH, "Leaks a token", "logged", "redact"),
            ),
            r.findings,
        )
        // A verdict alone is enough. With no verdict, or a verdict word the parser doesn't know,
        // the result is null.
        assertEquals(AiAsk.Review(AiAsk.Verdict.OK, emptyList()), AiAsk.parseReview("VERDICT: OK"))
        assertNull(AiAsk.parseReview("Looks fine to me.\nFINDING: LOW\nTITLE: x"))
        assertNull(AiAsk.parseReview("VERDICT: MAYBE"))
    }

    @Test
    fun `a summary needs NOW and NEXT, and a command one clean line`() {
        // Bullets after "-" and "*" are kept and the bare "-" is dropped; the next line shows that
        // a missing NEXT gives null.
        assertEquals(
            AiAsk.Summary("failed - make stopped", listOf("built a", "b broke"), "fix b.c"),
            AiAsk.parseSummary("NOW: failed - make stopped\n- built a\n* b broke\n-\nNEXT: fix b.c"),
        )
        assertNull(AiAsk.parseSummary("NOW: idle\n- nothing"))
        // The backticks are stripped from the command and the WHY text keeps its line break.
        // Without a WHY label, the rest of the text becomes the reason.
        assertEquals(AiAsk.Command("ls -la", "Lists\nall files."), AiAsk.parseCommand("COMMAND: `ls -la`\nWHY: Lists\nall files."))
        assertEquals(AiAsk.Command("df -h", "disk use"), AiAsk.parseCommand("COMMAND: df -h\ndisk use"))
        // A tab inside the command, or a reply with no COMMAND label, gives null.
        assertNull(AiAsk.parseCommand("COMMAND: rm\tx"))
        assertNull(AiAsk.parseCommand("Run ls -la"))
    }

    @Test
    fun `a CLI result is text, or an error where only a missing CLI counts as nothing asked`() {
        // Exit 0 takes the trimmed stdout and ignores the stderr progress text.
        assertEquals(AiAsk.Reply.Text("hi", AiMode.CODEX), AiAsk.classify(0, " hi\n", "progress", "box", AiMode.CODEX))
        // Only exit 127 with a "not found" error counts as nothing asked, and its message names
        // the CLI and the host "box".
        val missing = AiAsk.classify(127, "", "sh: 1: exec: claude: not found", "box", AiMode.HOST) as AiAsk.Reply.Error
        assertTrue(missing.nothingAsked)
        assertEquals("claude isn't installed on box.", missing.message)
        for ((exit, err) in listOf(0 to "", 71 to "", -1 to "timeout", 255 to "Connection refused", 1 to "Invalid API key")) {
            val e = AiAsk.classify(exit, "", err, "box", AiMode.HOST) as AiAsk.Reply.Error
            assertFalse(e.nothingAsked, e.message)
            assertEquals(AiMode.HOST, e.via)
        }
        // A 50,000-character review text is refused, and API mode has no remote command.
        assertTrue(runCatching { AiAsk.remoteCommand(AiAsk.Kind.REVIEW, "x".repeat(50_000), null, AiMode.HOST, "m1") }.isFailure)
        assertTrue(runCatching { AiAsk.remoteCommand(AiAsk.Kind.REVIEW, "x", null, AiMode.API, "m1") }.isFailure)
    }

    @Test
    fun `follow-ups refuse a long question or an overlong prompt`() {
        // At 2,001 characters a question is over the limit for each follow-up and for a command
        // ask.
        val long = "q".repeat(2_001)
        assertNull(AiAsk.reviewFollowUp("diff", "VERDICT: OK", long))
        assertTrue(AiAsk.summaryFollowUp("x".repeat(48_000), "NOW: idle", "why?") == null)
        assertNull(AiAsk.explainFollowUp("ls", "lists", long))
        assertNull(AiAsk.commandAsk(long, null))
        // An earlier explanation is passed along between begin and end markers.
        assertTrue(AiAsk.commandAsk("list files", "ls", "lists")!!.contains("----- begin explanation -----\nlists\n"))
    }

    @Test
    fun `model names and the saved AI setup keep to their rules`() {
        assertTrue(listOf("claude-haiku-5-5", "gemini-3.8-flash", "vendor/model:free").all(AiApi::validModel))
        assertFalse(listOf("", " gpt", "a b", "x".repeat(101), "-x").any(AiApi::validModel))
        val custom = ApiProvider(ApiProviders.newId(), "Local", ApiFormat.OPENAI, "https://127.0.0.1:8443/v1/", "m")
        val prefs = AiPrefs(AiMode.CODEX, custom.id, 4096, ApiProviders.PRESETS + custom)
        val back = AiStore.parse(AiStore.format(prefs))
        // The round trip drops the custom base URL's trailing slash.
        assertEquals(prefs.copy(providers = ApiProviders.PRESETS + custom.copy(baseUrl = "https://127.0.0.1:8443/v1")), back)
        // An unknown mode keeps the earlier line's, an out-of-range limit the default, an unknown active id "anthropic".
        assertEquals(AiPrefs(AiMode.API), AiStore.parse("mode\tAPI\nmode\tLOCAL\nmaxTokens\t99999999\nactive\tc-gone\n"))
        // The bell character counts as a control character.
        assertEquals("Use a name without control characters.", ApiProviders.nameProblem("a\u0007b"))
    }
}
