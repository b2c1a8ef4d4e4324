package com.lorrotor.hopshell.desktop

/** What is asked of a model, and what comes back. */
object AiAsk {
    enum class Kind { REVIEW, SUMMARY, EXPLAIN, COMMAND }

    /** A model's answer, or why there is none; [via] is the route that answered. */
    sealed class Reply {
        abstract val via: AiMode?

        data class Text(val text: String, override val via: AiMode? = null) : Reply()

        /** [nothingAsked]: the text never reached a model, so another route may take it. */
        data class Error(val message: String, val nothingAsked: Boolean = false, val mode: AiMode? = null) : Reply() {
            override val via: AiMode? get() = mode
        }
    }

    enum class Verdict { OK, CONCERNS, STOP }
    enum class Severity { HIGH, MEDIUM, LOW }
    data class Finding(val severity: Severity, val title: String, val why: String, val fix: String)
    data class Review(val verdict: Verdict, val findings: List<Finding>)
    data class Summary(val now: String, val bullets: List<String>, val next: String)

    /** [command] is one line without control characters, so Insert can type it as it is. */
    data class Command(val command: String, val explanation: String)

    private const val MAX_QUESTION = 2_000

    /** The most a prompt may hold, instructions included; the captured text itself is cut at 16,000. */
    private const val MAX_PROMPT = 48_000

    private const val STRICT = "Answer in exactly this format, with nothing before or after it:\n"

    // ── prompts: each asks for the very lines its parser below reads ──

    fun reviewPrompt(text: String): String =
        "Review this text for bugs, security problems and risky commands. It may be a diff, a file, terminal output or a selection.\n" +
            STRICT +
            "VERDICT: OK, CONCERNS or STOP\nFINDING: HIGH, MEDIUM or LOW\nTITLE: one line\nWHY: one line\nFIX: one line\n" +
            "Repeat the four lines from FINDING for each problem, most serious first, and give none when the verdict is OK. " +
            "STOP means it must not go ahead; CONCERNS means something should change.\n" + block("text", text)

    fun summaryPrompt(text: String): String =
        "Catch me up on this terminal output: what is happening now, what happened, and what to do next.\n" + STRICT +
            "NOW: working, waiting, finished, failed or idle, then a few words on what\n" +
            "- one line for each thing that happened, at most five\nNEXT: the one thing to do next\n" + block("output", text)

    fun explainPrompt(selection: String, previous: String? = null): String =
        "Explain this text from a terminal in plain words, briefly: what each command or message means and, for an error, " +
            "the likely cause. No headings.\n" +
            (if (previous != null) "Explain it differently and more simply than the earlier explanation below.\n" else "") +
            block("selection", selection) + (previous?.let { block("earlier explanation", it) } ?: "")

    /** Null when the question or the whole prompt is too long. */
    fun reviewFollowUp(text: String, answer: String, question: String): String? = followUp(question, "text", text, answer)

    fun summaryFollowUp(text: String, answer: String, question: String): String? = followUp(question, "output", text, answer)

    fun explainFollowUp(selection: String, explanation: String, question: String): String? =
        followUp(question, "selection", selection, explanation)

    /** One command for [req]'s host; [recent] is recent terminal output, when there is some. */
    fun askPrompt(req: ExplainRequest, question: String, recent: String?, explanation: Reply.Text?): String =
        commandPrompt(question, req.host.title, req.selection, explanation?.text, recent)

    /** Null when the question or the whole prompt is too long. */
    fun commandAsk(question: String, selection: String?, explanation: String? = null): String? =
        commandPrompt(question, null, selection, explanation, null).takeIf { question.length <= MAX_QUESTION && it.length <= MAX_PROMPT }

    private fun commandPrompt(q: String, host: String?, selection: String?, explanation: String?, recent: String?): String =
        "Suggest one shell command${host?.let { " to run on $it" } ?: ""} that does what the question asks.\n" + STRICT +
            "COMMAND: the command, on one line\nWHY: what it does, in a sentence or two\n" +
            "When the question is unclear, prefer a command that only reads or checks; never one that deletes without asking.\n" +
            block("question", q) + (selection?.let { block("selection", it) } ?: "") +
            (explanation?.let { block("explanation", it) } ?: "") + (recent?.let { block("recent output", it) } ?: "")

    private fun followUp(q: String, label: String, text: String, answer: String): String? =
        ("Answer this follow-up question about the $label and your earlier answer, briefly and in plain words.\n" +
            block("question", q) + block(label, text) + block("earlier answer", answer))
            .takeIf { q.length <= MAX_QUESTION && it.length <= MAX_PROMPT }

    private fun block(label: String, text: String) = "----- begin $label -----\n${text.trimEnd('\n')}\n----- end $label -----\n"

    // ── parsers: null when the answer is not in the asked-for format ──

    /** The value after `KEY:` on [line], ignoring Markdown bold, headings and backquotes around it. */
    private fun value(line: String, key: String): String? {
        val l = line.trim().trimStart('*', '#', ' ')
        if (!l.startsWith("$key:", ignoreCase = true)) return null
        return l.substring(key.length + 1).trim().trim('*').trim().removeSurrounding("`").trim()
    }

    private fun word(v: String) = v.takeWhile { it.isLetter() }.uppercase()

    fun parseReview(text: String): Review? {
        var verdict: Verdict? = null
        val found = mutableListOf<Finding>()
        for (line in text.lines()) {
            value(line, "VERDICT")?.let { v -> verdict = verdict ?: Verdict.entries.firstOrNull { it.name == word(v) } }
            // An unknown severity counts as MEDIUM rather than losing the finding; words after it are a title.
            value(line, "FINDING")?.let { v ->
                val title = v.dropWhile { it.isLetter() }.trim(' ', '-', '|', ':', '–')
                found += Finding(Severity.entries.firstOrNull { it.name == word(v) } ?: Severity.MEDIUM, title, "", "")
            }
            val last = found.lastOrNull() ?: continue
            value(line, "TITLE")?.let { found[found.lastIndex] = last.copy(title = it) }
            value(line, "WHY")?.let { found[found.lastIndex] = last.copy(why = it) }
            value(line, "FIX")?.let { found[found.lastIndex] = last.copy(fix = it) }
        }
        return verdict?.let { Review(it, found.filter { f -> f.title.isNotBlank() }) }
    }

    fun parseSummary(text: String): Summary? {
        val lines = text.lines()
        val now = lines.firstNotNullOfOrNull { value(it, "NOW") }?.takeIf { it.isNotBlank() } ?: return null
        val next = lines.firstNotNullOfOrNull { value(it, "NEXT") }?.takeIf { it.isNotBlank() } ?: return null
        val bullets = lines.map { it.trim() }.filter { it.startsWith("- ") || it.startsWith("* ") || it.startsWith("• ") }
            .map { it.drop(2).trim() }.filter { it.isNotEmpty() }
        return Summary(now, bullets, next)
    }

    fun parseCommand(text: String): Command? {
        val lines = text.lines()
        val at = lines.indexOfFirst { value(it, "COMMAND") != null }.takeIf { it >= 0 } ?: return null
        val command = value(lines[at], "COMMAND")!!
        if (command.isBlank() || command.any { Character.isISOControl(it) }) return null
        // WHY may run on over several lines; anything after COMMAND without it is taken as the explanation.
        val rest = lines.drop(at + 1)
        val why = rest.indexOfFirst { value(it, "WHY") != null }
        val explanation = if (why < 0) rest.joinToString("\n")
        else (listOf(value(rest[why], "WHY")!!) + rest.drop(why + 1)).joinToString("\n")
        return Command(command, explanation.trim())
    }

    // ── the claude and codex CLIs on a host ──

    /** Where user-installed CLIs live when a GUI-started app's PATH lacks them; appended, so PATH wins. */
    private const val MORE_PATH =
        "PATH=\"\$PATH:\$HOME/.local/bin:/opt/homebrew/bin:/usr/local/bin:\$HOME/.npm-global/bin:\$HOME/.bun/bin\"; export PATH; "

    private fun cliName(cli: AiMode) = if (cli == AiMode.CODEX) "codex" else "claude"

    /**
     * The shell command that runs the CLI on the prompt it reads from stdin, after checking the mark line that
     * [remoteInput] puts first. Read-only: claude in print mode, codex exec in its read-only sandbox.
     * Throws when the prompt is too long or [cli] is not a CLI route.
     */
    fun remoteCommand(kind: Kind, prompt: String, cwd: String?, cli: AiMode, mark: String): String {
        require(prompt.length <= MAX_PROMPT) { "Text is too long" }
        val run = when (cli) {
            AiMode.HOST -> "claude -p --output-format text"
            AiMode.CODEX -> "codex exec --skip-git-repo-check --sandbox read-only -"
            else -> throw IllegalArgumentException("${cli.label} is not a host CLI")
        }
        val cd = cwd?.let { "cd -- ${TmuxProtocol.shellQuote(it)} 2>/dev/null; " } ?: ""
        return TmuxProtocol.shellNeutral(TmuxProtocol.markCheck(mark) + cd + MORE_PATH + "exec $run")
    }

    /** The mark line, then the prompt, for [remoteCommand]'s stdin. */
    fun remoteInput(kind: Kind, prompt: String, cli: AiMode, mark: String, cwd: String?): ByteArray =
        TmuxProtocol.marked(mark, prompt)

    /** The CLI's result as a reply. Only a missing CLI counts as nothing asked: that alone lets Auto use the key. */
    fun classify(exit: Int, stdout: String, stderr: String, host: String, cli: AiMode): Reply {
        val name = cliName(cli)
        val why = stderr.ifBlank { stdout }.lines().lastOrNull { it.isNotBlank() }?.trim()?.take(300) ?: "no message"
        return when {
            exit == 0 && stdout.isNotBlank() -> Reply.Text(stdout.trim(), cli)
            exit == 0 -> Reply.Error("$name on $host gave an empty answer.", mode = cli)
            exit == 127 -> Reply.Error("$name isn't installed on $host.", nothingAsked = true, mode = cli)
            exit == 71 -> Reply.Error("Nothing was asked: $host's login files read the input.", mode = cli)
            exit == -1 && stderr == "timeout" -> Reply.Error("$name on $host did not answer within 120 seconds.", mode = cli)
            exit == -1 || exit == SshHost.SSH_FAILED -> Reply.Error("Could not run $name on $host: $why", mode = cli)
            else -> Reply.Error("$name on $host failed (exit $exit): $why", mode = cli)
        }
    }

    /** Prints `claude` and `codex` when found where [remoteCommand] looks, then claude's login status. */
    fun cliProbeCommand(): String = TmuxProtocol.shellNeutral(
        MORE_PATH + "for c in claude codex; do command -v \$c >/dev/null 2>&1 && echo \$c; done; " +
            "command -v claude >/dev/null 2>&1 && claude auth status </dev/null 2>/dev/null; true",
    )
}
