package com.lorrotor.hopshell.desktop

import java.util.UUID

/**
 * Starts AI agents in new tmux sessions on a host and types their command
 * into the new pane.
 */
object Launcher {
    /** Byte limit for an agent command. */
    const val MAX_BYTES = 900

    /** Printed by the remote paste when its checks reject the pane. */
    const val NOT_SENT = "hopshell-not-sent"

    val presets = listOf(
        Snippet("Claude", "claude"),
        Snippet("Claude, asks before tools", "claude --permission-mode default"),
        Snippet("Codex", "codex"),
        Snippet("AGY", "agy"),
        Snippet("OpenCode", "opencode"),
        Snippet("Kimi", "kimi"),
        Snippet("Grok", "grok"),
        Snippet("Aider", "aider"),
        Snippet("Command Code", "command-code")
    )

    /**
     * distinct() because both Claude presets share the bin "claude".
     */
    private val bins = presets.map { it.bin() }.distinct()

    /**
     * Where a user-installed agent may live when it is not on the
     * non-interactive PATH; `<b>` stands for the command's name.
     */
    private val DIRS = listOf(
        "~/.local/bin",
        "~/.<b>/bin",
        "/opt/homebrew/bin",
        "/usr/local/bin",
        "~/.npm-global/bin",
        "~/.bun/bin",
        "~/.volta/bin",
        "~/.asdf/shims"
    )

    /**
     * The first word of the command, e.g. "claude --permission-mode default" gives "claude".
     */
    private fun Snippet.bin() = command.substringBefore(' ')

    /** The remote command that lists which preset agents are installed. */
    fun installedCommand(): String =
        TmuxProtocol.loginShellCommand("exec /bin/sh -c '${installedScript()}'")

    /**
     * Each agent prints its marker only when found; the trailing true keeps the script's exit
     * status 0 when the last agent is missing.
     */
    internal fun installedScript(): String =
        bins.joinToString(" ") { bin ->
            "{ command -v $bin || ${DIRS.joinToString(" || ") { "test -x $it/$bin" }.replace("<b>", bin)} || ls ~/.nvm/versions/node/*/bin/$bin; } >/dev/null 2>&1 && echo bl-agent:$bin;"
        } + " true"

    /** The agent commands that [installedCommand] reported as installed. */
    fun parseInstalled(stdout: String): Set<String> =
        stdout.lineSequence().map { it.trim() }.filter { it.startsWith("bl-agent:") }
            .map { it.removePrefix("bl-agent:") }.filter { it in bins }.toSet()

    /** The presets worth showing: every one found, or all, when probing failed. */
    fun available(found: Set<String>?): List<Snippet> =
        if (found.isNullOrEmpty()) presets else presets.filter { it.bin() in found }

    /** The workspace name: an ASCII slug of the template name that is not in [existing]. */
    fun workspaceName(templateName: String, existing: Collection<String>): String {
        val slug = templateName.map {
            // The ASCII check keeps non-ASCII letters out; && binds first, so '_' is kept too. "My
            // Agent: v2!" gives "My-Agent-v2".
            if (it.isLetterOrDigit() && it < '\u0080' || it == '_') it else '-'
        }.joinToString("").replace(Regex("-+"), "-").trim('-').take(28).trimEnd('-').ifEmpty { "agent" }
        // Tries slug, then slug-2 up to slug-999; first() throws when all of them exist.
        return (sequenceOf(slug) + (2..999).asSequence().map { "$slug-$it" }).first { it !in existing }
    }

    /** A template saved exactly as edited, accepted only within the byte limit. */
    fun validated(template: Snippet): Snippet {
        val saved = template.validated()
        // toByteArray() is UTF-8, so a non-ASCII character counts as more than one byte.
        require(saved.command.toByteArray().size <= MAX_BYTES) {
            "Agent commands can be up to 900 bytes"
        }
        return saved
    }

    /** The tmux command that creates the workspace session, or null for a bad name. */
    fun createCommand(workspace: String, folder: String? = null): String? {
        if (!TmuxProtocol.isValidNewSessionName(workspace)) return null
        val name = TmuxProtocol.shellQuote(workspace)
        // Without a folder, "$HOME" stays double-quoted so the remote shell expands it.
        val path = folder?.let(Folders::forTmuxDir) ?: "\"\$HOME\""
        val placed = TmuxProtocol.dropClaude(TmuxProtocol.shellQuote("$workspace:"))
        val defaults = folder?.let { TmuxProtocol.folderOption(workspace, it) }.orEmpty()
        // -P -F prints "%<pane> <pid>", the line that created() parses.
        return "tmux new-session -d -P -F '#{pane_id} #{pid}' " +
            "-s $name -c $path -- ${TmuxProtocol.PANE_SHELL} \\; $placed$defaults"
    }

    /** The created pane and creating server pid, or null when tmux reported another line. */
    fun created(output: String): Pair<String, String>? =
        Regex("^(%[0-9]+) ([0-9]{1,10})$").find(output.trim())?.let { it.groupValues[1] to it.groupValues[2] }

    /**
     * The remote command that pastes a template's command, read from stdin,
     * into the newly created pane once its server pid still matches, or null
     * for a bad pane, server or buffer.
     */
    fun sendCommand(
        pane: String,
        server: String,
        template: Snippet,
        mark: String,
        buffer: String = newBuffer()
    ): String? {
        // server, buffer and pane go unquoted into shell and tmux text, so each must match a
        // strict pattern.
        if (!server.matches(Regex("^[0-9]{1,10}$"))) return null
        if (!buffer.matches(Regex("^hopshell-[0-9a-f]{16}$"))) return null
        // Called only for its require, which throws above MAX_BYTES.
        validated(template)
        val target = pane.takeIf(::isPane) ?: return null
        // The paste happens only when the pane's pid still equals the reported one,
        // synchronize-panes is off and the window has one pane; otherwise NOT_SENT is printed.
        // Signals exit 5 so the EXIT trap deletes the buffer.
        val cleanup = "b=$buffer; ${TmuxProtocol.markCheck(mark)}" +
            "IFS= read -r t || exit 5; " +
            "[ -n \"\$t\" ] || exit 5; " +
            "trap 'tmux delete-buffer -b \"\$b\" 2>/dev/null' EXIT; trap 'exit 5' HUP INT TERM; " +
            "printf %s \"\$t\" | tmux load-buffer -b \"\$b\" - || exit 5; " +
            "tmux if-shell -F -t '$target' '#{&&:#{==:#{pid},$server}," +
            "#{&&:#{==:#{synchronize-panes},0},#{==:#{window_panes},1}}}' " +
            // -d deletes the buffer once pasted; Enter then runs the command.
            "'paste-buffer -d -b $buffer -t $target ; send-keys -t $target Enter' " +
            "'display-message -p $NOT_SENT'"
        return "exec /bin/sh -c ${TmuxProtocol.shellQuote(cleanup)}"
    }

    /** The command bytes on the already-open SSH input, read by the remote hook. */
    fun sendInput(template: Snippet, mark: String): ByteArray =
        TmuxProtocol.marked(mark, validated(template).command + "\n")

    /**
     * Type a template's command into the pane reported in [made]; the paste
     * buffer is deleted again after an unexpected exit.
     */
    fun send(host: Host, made: String, template: Snippet): ExecResult? {
        val mark = TmuxProtocol.newMark()
        val buffer = newBuffer()
        val pane = created(made)
        val command = pane?.let { sendCommand(it.first, it.second, template, mark, buffer) }
            ?: return null
        // Exits 0 and 5 come after the script's EXIT trap, which already removes the buffer.
        return host.exec(command, 5, sendInput(template, mark)).also { sent ->
            if (sent.exit !in setOf(0, 5, 71)) runCatching {
                host.exec("tmux delete-buffer -b $buffer 2>/dev/null", 5)
            }
        }
    }

    /** The reason the command was not typed, from the delivery result. */
    fun notTypedWhy(host: Host, sent: ExecResult?): String = when (sent?.exit) {
        71 -> ", because ${host.title}'s login files read the input"
        -1 -> " in time. ${mayStillType(host)}"
        else -> ""
    }

    /** The warning after tmux did not answer in time. */
    fun mayStillType(host: Host): String =
        "tmux on ${host.title} did not answer and may still type the command: check the window before trying again"

    /** A random paste buffer name. */
    fun newBuffer(): String = "hopshell-${UUID.randomUUID().toString().replace("-", "").take(16)}"

    /** Whether [id] is a tmux pane id. */
    fun isPane(id: String): Boolean = id.matches(Regex("^%[0-9]+$"))
}
