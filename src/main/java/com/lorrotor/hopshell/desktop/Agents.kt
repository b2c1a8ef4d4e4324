package com.lorrotor.hopshell.desktop

import java.security.MessageDigest

object Agents {
    const val PROMPT_CHANGED = "The prompt changed. Open it to check."
    const val DENY_NOTE = "Deny also stops the agent's current turn. It then waits for your next message."

    enum class Family { NEW, OLD }

    data class Pane(
        val target: TmuxProtocol.TmuxPaneTarget,
        val command: String,
        val title: String,
        val hook: String,
        val record: String = "",
        val bell: Boolean = false,
        val server: String = "",
        val family: Family = Family.NEW,
        val panePid: String = "",
    )

    data class Status(val label: String, val waiting: Boolean)

    data class Prompt(
        val agent: AgentKind,
        val question: String,
        val command: String,
        val block: String,
        val hook: String = "",
        val actionable: Boolean = true,
        val heading: String = "",
        val boxed: Boolean = true,
        val agentLabel: String = agent.label,
        val requestHash: String? = null,
    ) {
        /**
         * Covers agent, hook and block, so a new hook value or any change in the shown rows gives
         * a new hash.
         */
        val hash: String =
            MessageDigest.getInstance("SHA-256")
                .digest(("${agent.name}\n$hook\n$block").toByteArray())
                .joinToString("") { byte -> "%02x".format(byte) }

        val approvable: Boolean
            get() = answerById

        /** True when the pane hook carries this request's digest, so the answer can target it by id. */
        val answerById: Boolean
            get() =
                actionable && boxed && agent == AgentKind.CLAUDE && requestHash != null &&
                    Regex("waiting [0-9]+ v3 [0-9a-f]{32}").matches(hook) &&
                    hook.substringAfterLast(' ') == requestHash

        val denyNote: String
            get() = if (answerById) "Deny blocks this tool call. Claude may continue the turn." else Agents.DENY_NOTE
    }

    /** Pane commands of other agents, mapped to their display labels. **/
    private val knownAgents: Map<String, String> = mapOf(
        "agy" to "AGY",
        "antigravity" to "AGY",
        "opencode" to "OpenCode",
        "command-code" to "Command Code",
        "cmd" to "Command Code",
        "kimi" to "Kimi",
        "aider" to "Aider",
        "grok" to "Grok",
    )

    /** Tool titles Claude shows at the top of an approval box. **/
    private val claudeToolLine = Regex("Bash command|Tool use|(Edit|Create|Write|Update|Read) file")

    /**
     * Hex of the first 16 bytes of the SHA-256 over the tool and a single-line, printable-ASCII Bash
     * command without surrounding spaces; null for anything else.
     */
    internal fun requestDigest(tool: String, value: String): String? {
        // Tabs, newlines and any non-ASCII char give null. Such a command can never be bound to a
        // hook.
        if (tool != "Bash" || value.isEmpty() || value.any { it.code !in 0x20..0x7e }) return null
        val normalized = value.trim(' ')
        // Leading or trailing spaces reject the command instead of being trimmed away, so the
        // digest only matches a command shown exactly as given.
        if (normalized.isEmpty() || value != normalized) return null
        // Keeps 16 of the 32 digest bytes, so the result is 32 hex chars. That is the length the
        // v3 hook pattern `waiting N v3 <32 hex>` requires.
        return MessageDigest.getInstance("SHA-256")
            .digest("$tool\n$normalized".toByteArray())
            .take(16)
            .joinToString("") { "%02x".format(it) }
    }

    /** Digest of a boxed Bash request whose box holds exactly one command row. */
    private fun boxedRequestDigest(view: List<String>, start: Int, end: Int, toolLine: Int): String? {
        if (toolLine < 0) return null
        val tool = view[toolLine].trim()
        if (tool != "Bash command") return null
        val body = view.subList(start + 1, end)
        val command = body.singleOrNull()?.let {
            // The single row must start with " │ " or a single space, and that prefix is stripped.
            // takeIf yields null when no space was removed.
            if (it.startsWith(" │ ")) it.removePrefix(" │ ") else it.removePrefix(" ").takeIf { v -> v != it }
        } ?: return null
        return requestDigest("Bash", command)
    }

    /** Panes from the list output, one per pane id. */
    fun parsePanes(output: String): List<Pane> =
        paneMemberships(output).distinctBy { it.target.paneId }

    fun paneMemberships(output: String): List<Pane> = output.lineSequence().mapNotNull { rawLine ->
        val line = rawLine.trimEnd('\r')
        val f = runCatching { TmuxProtocol.splitUnescaped(line) }.getOrNull() ?: return@mapNotNull null
        // Lines that fail to split or have fewer than 8 or more than 10 fields are dropped, not
        // reported.
        if (f.size !in 8..10) return@mapNotNull null
        if (!"%[0-9]+".toRegex().matches(f[2])) return@mapNotNull null
        if (f[7] !in setOf("0", "1")) return@mapNotNull null
        if (f.drop(8).any { !"[0-9]{1,10}".toRegex().matches(it) }) return@mapNotNull null
        val server = f.getOrElse(8) { "" }
        val created = f[1].toLongOrNull()?.takeIf { it >= 0 } ?: return@mapNotNull null
        val guard = TmuxProtocol.TmuxGuard.create(f[0], created) ?: return@mapNotNull null
        // The record is the line without the optional trailing fields.
        var record = line
        // One `|`-suffix is removed per optional field. This only works because those fields are
        // digits and hold no `|`.
        repeat(f.size - 8) { record = record.substringBeforeLast("|") }
        Pane(
            TmuxProtocol.TmuxPaneTarget(guard, f[2]),
            f[3], f[4], f[6].ifEmpty { f[5] }, record, f[7] == "1", server,
            if (f[6].isNotEmpty()) Family.NEW else Family.OLD,
            f.getOrElse(9) { "" },
        )
    }.toList()

    private val claudeVersion = Regex("\\d+\\.\\d+\\.\\d+")
    /**
     * A bare version number such as "2.1.3" as the command also counts as Claude.
     */
    private fun isClaude(command: String): Boolean =
        command == "claude" || command == "claude.exe" || claudeVersion.matches(command)

    /** The agent label of a pane and whether it waits for the user; null for non-agent panes. */
    fun status(pane: Pane): Status? {
        val fresh = pane.hook.startsWith("waiting")
        return when {
            pane.command == "codex" ->
                Status(AgentKind.CODEX.label, fresh || pane.title.startsWith("[ ! ] Action Required") || pane.title.startsWith("[ . ] Action Required"))
            // A plain `node` process counts as Claude only while its hook says waiting.
            isClaude(pane.command) || (pane.command == "node" && fresh) ->
                Status(AgentKind.CLAUDE.label, fresh)
            knownAgents.containsKey(pane.command) -> when {
                pane.hook == "attention" ->
                    Status(knownAgents[pane.command]!!, true)
                else -> knownAgents[pane.command]?.let { Status(it, pane.bell) }
            }
            // Any other command with an attention hook is shown by its name, cut to 80 chars, or
            // the OTHER label when blank.
            pane.hook == "attention" ->
                Status(pane.command.take(80).ifBlank { AgentKind.OTHER.label }, true)
            else -> null
        }
    }

    /** A waiting Claude pane, whose flag may be stale and can be checked against the screen. */
    fun staleCheckable(pane: Pane): Boolean =
        pane.hook.startsWith("waiting") &&
            (isClaude(pane.command) || pane.command == "node")

    /**
     * Claude's idle input box: a `❯` row between two long rules, with at most three rows below the
     * bottom rule.
     */
    fun claudeIdle(screen: String): Boolean {
        val view = screen.replace(Regex("\u001B\\[[0-?]*[ -/]*[@-~]"), "")
            .lines().map { it.trimEnd() }.filter { it.isNotBlank() }
        // "Jump to bottom" near the end means the view is scrolled, so the box shown is not the
        // live one.
        if (view.takeLast(12).any { it.contains("Jump to bottom") }) return false
        val rules = Regex("─{10,}")
        val rule = view.indexOfLast { rules.matches(it.trim()) }
        // The last rule needs two rows above it and at most three rows below. Blank rows were
        // removed, so they do not count.
        if (rule < 2 || view.size - 1 - rule > 3) return false
        return view[rule - 1].trimStart().startsWith("❯") && rules.matches(view[rule - 2].trim())
    }

    /**
     * Reads the status line above an idle Claude input box: true while a spinner runs, false when the
     * turn is done, null when unknown.
     */
    internal fun claudeStatus(joinedScreen: String): Boolean? {
        if (!claudeIdle(joinedScreen)) return null
        val view = joinedScreen.replace(Regex("\u001B\\[[0-?]*[ -/]*[@-~]"), "")
            .lines().map { it.trimEnd() }.filter { it.isNotBlank() }
        val bottom = view.indexOfLast { Regex("─{10,}").matches(it.trim()) }
        if (bottom < 2) return null
        // Skips the `❯` row and the top rule, then checks at most 8 rows above them. Indented and
        // `⎿` rows are passed over.
        val status = view.take(bottom - 2).asReversed().take(8)
            .firstOrNull { !it.startsWith(" ") && !it.startsWith("⎿") } ?: return null
        if (!Regex("""^[^\p{L}\p{N}\s] \S.*""").matches(status)) return null
        return when {
            // A running spinner, e.g. "✢ Thinking… (3s", gives true. "✻ Worked for 1m 5s · done"
            // or a `⏺ ` row gives false.
            Regex("""^\S \p{L}+(?:-\p{L}+)*… \(.*""").matches(status) -> true
            Regex("""^✻ \p{L}+(?:-\p{L}+)* for [0-9]+[hms](?: [0-9]+[hms])* · done(?: .*)?""").matches(status) ||
                status.startsWith("⏺ ") -> false
            else -> null
        }
    }

    internal fun claudeWorking(joinedScreen: String): Boolean = claudeStatus(joinedScreen) == true

    /** The agent whose approval prompt may be on the pane's screen, or null. */
    fun candidate(pane: Pane): AgentKind? = when {
        pane.hook.startsWith("waiting") && pane.command == "codex" -> AgentKind.CODEX
        pane.hook.startsWith("waiting") && (isClaude(pane.command) || pane.command == "node") -> AgentKind.CLAUDE
        pane.command == "codex" && (pane.title.startsWith("[ ! ] Action Required") || pane.title.startsWith("[ . ] Action Required")) -> AgentKind.CODEX
        isClaude(pane.command) && pane.title.startsWith("✳") -> AgentKind.CLAUDE
        else -> null
    }

    /** A short line describing the prompt, falling back to its question. */
    fun summary(pane: Pane, prompt: Prompt): String {
        val text = when (prompt.agent) {
            AgentKind.CODEX -> pane.title.substringAfter("| ", "").trim()
            AgentKind.CLAUDE -> prompt.heading.trim()
            AgentKind.OTHER -> prompt.question
        }
        return text.ifEmpty { prompt.question }
    }

    /** Parses an approval prompt from the captured screen of a pane. */
    fun prompt(pane: Pane, screen: String): Prompt? {
        val agent = candidate(pane) ?: return null
        // Blank rows are kept here, so indices are screen rows; other helpers rely on this.
        val single = screen.replace(Regex("\u001B\\[[0-?]*[ -/]*[@-~]"), "").replace("\r", "")
        val view = single.lines().map { it.trimEnd() }

        // A question may wrap over up to three rows.
        fun isQuestion(i: Int): Pair<Boolean, Int> {
            // Tries one, two, then three joined rows and keeps the shortest span that matches.
            for (span in 0..2) {
                if (i + span >= view.size) break
                if (questionLine(agent, pane, (i..i + span).joinToString(" ") { view[it].trim() }))
                    return true to span
            }
            return false to 0
        }

        val questions = view.indices.mapNotNull { i -> isQuestion(i).let { (q, s) -> if (q) i to s else null } }
        // No question or more than one gives no prompt.
        if (questions.size != 1) return null
        val (question, questionSpan) = questions[0]
        val questionLast = question + questionSpan

        val choiceMatcher = Regex("""^[\s›❯>]*([0-9]+)[.)]\s+(.+)$""")
        val first = (questionLast + 1 until view.size).filter { i ->
            val match = choiceMatcher.matchEntire(view[i]) ?: return@filter false
            match.groupValues[1] == "1" && match.groupValues[2].startsWith("Yes")
        }
        if (first.size != 1) return null

        val firstChoice = choiceMatcher.matchEntire(view[first[0]])!!
        // Codex's first choice must offer `Yes, proceed (y)`.
        if (agent == AgentKind.CODEX && "Yes, proceed (y)" !in firstChoice.groupValues[2]) return null
        val choices = (first[0] until view.size).filter { choiceMatcher.matches(view[it]) }
        // Options from the first `1. Yes` row on must be numbered 1, 2, 3… with no gaps. Any other
        // numbered row below breaks this.
        val alternatives = choices.mapIndexed { i, row -> choiceMatcher.matchEntire(view[row])!!.groupValues[1] == "${i + 1}" }
        if (alternatives.any { !it }) return null

        // Rows indented past the last option's number continue that option.
        val digitColumn = view[choices.last()].indexOfFirst { it.isDigit() }
        var menuBottom = choices.last()
        // Stops at a blank row or a row not indented past the last option's number.
        while (menuBottom + 1 < view.size && view[menuBottom + 1].isNotBlank()) {
            val indentation = view[menuBottom + 1].length - view[menuBottom + 1].trimStart().length
            if (indentation <= digitColumn) break
            menuBottom += 1
        }

        // Only key hints may follow the menu.
        val junk = Regex(
            "(?i)(?:" +
                "esc(?:ape)? to cancel.*" +
                "|press (?:enter|esc).*" +
                "|enter to confirm.*" +
                ")",
        )
        // Any other text below the menu means the screen is not showing a live prompt.
        if (view.subList(menuBottom + 1, view.size)
                .any { it.isNotBlank() && !junk.matches(it.trim()) }
        ) return null

        if (agent == AgentKind.CLAUDE) {
            val hasNo = choices.any { choiceMatcher.matchEntire(view[it])!!.groupValues[2].startsWith("No") }
            // Claude prompts need a `No` option or an `Esc to cancel` hint.
            if (!hasNo && view.subList(menuBottom + 1, view.size).none { it.contains("Esc to cancel", true) })
                return null
        }

        var start = question
        val command: String
        var heading = ""
        var boxed = true
        var trustedDigest: String? = null
        var actionable = true
        var framedPrompt: Triple<String, String, Int>? = null
        if (agent == AgentKind.CODEX) {
            // The command runs from its `$ ` row up to the first choice.
            val promptLine = (questionLast + 1 until first[0]).firstOrNull { view[it].trimStart().startsWith("$ ") }
                ?: return null
            command = view.subList(promptLine, first[0]).joinToString("\n").trim().removePrefix("$ ").trim()
        } else {
            val dashedRule = Regex("""^\s*╌{3,}\s*$""")
            val boundV3 = Regex("""waiting [0-9]+ v3 [0-9a-f]{32}""")
            framedPrompt = claudeFramed(view, question)
            // A framed Bash box under any other question is returned for display only. It is not
            // actionable, has an empty command and takes its block from row 0.
            if (framedPrompt != null && (questionSpan != 0 || view[question].trim() != "Do you want to proceed?")) {
                // A framed Bash request under another question is shown, but cannot be answered.
                return Prompt(
                    agent, (question..questionLast).joinToString(" ") { view[it].trim() },
                    "", blockOf(view, 0, menuBottom), pane.hook, false, boxed = false,
                )
            }
            val topRule = (question - 1 downTo 0).firstOrNull { r ->
                r + 1 < question && "─{10,}".toRegex().matches(view[r].trim()) &&
                    claudeToolLine.matches(view[r + 1].trim())
            } ?: -1
            val wideTool = topRule >= 0 && view[topRule + 1].trim() == "Bash command"
            val rules = (0 until question).filter { dashedRule.matches(view[it]) }
            val boxedRules = (topRule + 1 until question).filter { dashedRule.matches(view[it]) }
            // Without a framed request, a box needs exactly two dashed rules between the tool
            // title and the question. One rule or three or more give no prompt.
            if (framedPrompt == null && (boxedRules.size == 1 || boxedRules.size > 2)) return null
            if (framedPrompt == null && boxedRules.size == 2) {
                // Between the box and the question only a permission status line may appear.
                val between = (boxedRules[1] + 1 until question).map { view[it].trim() }
                val status = Regex("""[A-Z][A-Za-z ]* requires approval\.?""")
                val legitimateAux =
                    between.isEmpty() ||
                    (status.matches(between[0]) && (between.size == 1 || (between.size == 2 && between[1].isEmpty())))
                if (!legitimateAux) return null
                val boxStart = boxedRules[0]
                start = (boxStart - 1 downTo 0).firstOrNull { view[it].isNotBlank() } ?: boxStart
                val (h, toolLine) = claudeHeading(view, boxStart)
                trustedDigest = boxedRequestDigest(view, boxStart, boxedRules.last(), toolLine)
                if (toolLine >= 0) start = minOf(start, toolLine)
                val otherQuestion = toolLine >= 0 && view[toolLine].trim() == "Bash command" &&
                    (questionSpan != 0 || view[question].trim() != "Do you want to proceed?")
                // A status line or extra rules are only trusted when the hook is bound to this request.
                val unbound = otherQuestion ||
                    (between.isNotEmpty() || boxedRules != rules) && !bound(pane, boundV3, trustedDigest)
                if (unbound) actionable = false
                command = if (unbound) "" else view.subList(boxStart + 1, boxedRules.last()).joinToString("\n").trim()
                heading = if (unbound) "" else h
            } else if (framedPrompt != null) {
                val framed = framedPrompt
                start = framed.third
                trustedDigest = requestDigest("Bash", framed.first)
                boxed = bound(pane, boundV3, trustedDigest)
                // Unbound framed requests fall back to the indented rows as shown, trimmed per
                // row. For question at 10 that is rows 5..6 (start + 2 up to question - 3). The
                // heading is kept only when bound.
                command = if (boxed) framed.first else view.subList(start + 2, question - 3).joinToString("\n") { it.trim() }
                if (boxed) heading = framed.second
            } else {
                boxed = false
                start = 0
                // Skip a permission status line framed by blank rows above the question.
                val outerStart =
                    if (question >= 3 && view[question - 1].isBlank() && view[question - 3].isBlank() &&
                        Regex("""[A-Z][A-Za-z ]* requires approval\.?""").matches(view[question - 2].trim())
                    ) question - 3 else question
                // Reads at most eight rows upward and stops at a blank row or a rule.
                val rawBackground = (outerStart - 1 downTo maxOf(0, outerStart - 8)).takeWhile { row ->
                    view[row].isNotBlank() && !"[─╌]{3,}".toRegex().matches(view[row].trim())
                }
                // A Bash box above a different question is stale: show no command for it.
                val unframedWide = topRule >= 0 && wideTool &&
                    (questionSpan != 0 || view[question].trim() != "Do you want to proceed?")
                val lines = if (unframedWide) emptyList() else rawBackground.reversed().map { view[it] }
                command = lines.joinToString("\n").trim()
            }
        }
        val body = blockOf(view, start, menuBottom)
        val q = (question..questionLast).joinToString(" ") { view[it].trim() }
        return Prompt(agent, q, command, body, pane.hook, actionable, heading, boxed, agent.label, trustedDigest)
    }

    /**
     * A Bash request drawn without side borders: rule, `Bash command`, blank row, one or two rows
     * indented by three spaces, blank row, status line, blank row, question. Returns the command,
     * the heading and the index of the tool line.
     */
    internal fun claudeFramed(lines: List<String>, question: Int): Triple<String, String, Int>? {
        val status = Regex("""[A-Z][A-Za-z ]* requires approval\.?""")
        val gap = question - 3
        if (gap < 3 || !lines[question - 1].isBlank() || !status.matches(lines[question - 2].trim()) ||
            !lines[gap].isBlank()
        ) return null
        var top = gap - 1
        while (top >= 0 && lines[top].isNotBlank() && lines[top].startsWith("   ")) top -= 1
        val block = lines.subList(top + 1, gap)
        if (block.size !in 1..2 || top < 2 || !lines[top].isBlank() || lines[top - 1].trim() != "Bash command") return null
        if (!"─{10,}".toRegex().matches(lines[top - 2].trim())) return null
        val command = block[0].removePrefix("   ")
        // A first row indented by more than three spaces is rejected, not read as a command.
        if (command.startsWith(" ")) return null
        return Triple(command, block.getOrElse(1) { "" }.trim(), top - 1)
    }

    /**
     * The heading of a boxed request: the last non-tip row below a tool title within the eight rows
     * above the box, with the index of the tool title; ("", -1) when none is found.
     */
    internal fun claudeHeading(lines: List<String>, boxStart: Int): Pair<String, Int> {
        val from = maxOf(0, boxStart - 8)
        val above = (from until boxStart).map { lines[it].trim() }
        val opening = above.indexOfLast { "─{3,}".toRegex().matches(it) }
        if (opening >= 0) {
            val body = above.drop(opening + 1)
            if (body.isNotEmpty() && body.all { it.isNotEmpty() } && claudeToolLine.matches(body[0])) {
                // Uses the last non-tip row after the tool title, or the title itself when nothing
                // else is there. The index returned is the title row.
                return (body.drop(1).lastOrNull { !it.startsWith("Tip:") } ?: body[0]) to (from + opening + 1)
            }
        }
        return "" to -1
    }

    /** The rows from start to end, with a leading `⏺` marker replaced by a space. */
    private fun blockOf(view: List<String>, start: Int, end: Int): String =
        view.subList(start, end + 1).joinToString("\n") { it.replaceFirst(Regex("^⏺"), " ") }.trim()

    /** Whether a line is the approval question of the given agent. */
    private fun questionLine(agent: AgentKind, pane: Pane, line: String): Boolean =
        if (agent == AgentKind.CODEX) {
            line == "Would you like to run the following command?"
        } else {
            // Questions other than "Do you want to proceed?" are accepted only while the hook says
            // waiting.
            line == "Do you want to proceed?" ||
                (pane.hook.startsWith("waiting") && Regex("Do you want .+\\?").matches(line))
        }

    /** Whether the pane hook is a v3 hook carrying the given request digest. */
    private fun bound(pane: Pane, boundV3: Regex, promptDigest: String?): Boolean =
        promptDigest != null && boundV3.matches(pane.hook) && pane.hook.substringAfterLast(' ') == promptDigest
}
