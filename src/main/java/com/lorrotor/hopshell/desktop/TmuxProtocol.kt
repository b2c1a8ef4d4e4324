package com.lorrotor.hopshell.desktop

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Everything said to tmux: the command lines Binkline runs on a host, and the parsers of what
 * comes back. Fields are separated by `|`; free text is printed with `#{q:…}`, so a `|` or a space
 * inside a field arrives escaped with a backslash. Pane commands are guarded by the session's
 * name and creation stamp, so they fail rather than act on a workspace that was replaced.
 */
object TmuxProtocol {
    /** A workspace pinned to its exact name and creation stamp. */
    data class TmuxGuard(val name: String, val created: Long) {
        init {
            require(isValidSessionName(name) && created >= 0) { "Invalid workspace" }
        }

        companion object {
            fun create(name: String, created: Long): TmuxGuard? = runCatching { TmuxGuard(name, created) }.getOrNull()
        }
    }

    /** A pane (`%N`) of a guarded workspace. */
    data class TmuxPaneTarget(val guard: TmuxGuard, val paneId: String)

    sealed class TmuxGuardResult {
        data class Match(val session: TmuxSession) : TmuxGuardResult()
        object Missing : TmuxGuardResult()
        data class Mismatch(val session: TmuxSession) : TmuxGuardResult()
    }

    /** What a session listing says about a host. */
    sealed class Discovery {
        data class Sessions(val sessions: List<TmuxSession>, val skipped: Int) : Discovery()
        /** No server, or no session. */
        object Empty : Discovery()
        /** tmux is not installed. */
        object Unavailable : Discovery()
        data class Unexpected(val detail: String) : Discovery()
    }

    private const val SESSION_FMT =
        "#{session_id}|#{q:session_name}|#{session_created}|#{session_windows}|#{session_attached}|#{session_activity}"

    /** The pane fields that make up [Agents.Pane.record]. */
    private const val PANE_FIELDS =
        "#{session_name}|#{session_created}|#{pane_id}|#{q:pane_current_command}|#{q:pane_title}|" +
            "#{q:@hopshell_agent}|#{q:@binkline_agent}|#{window_bell_flag}"

    /** The pane option the hook script reads its answer from. */
    const val ANSWER_OPTION = "@binkline_answer"

    /** The first pane's program: the login shell, without the Claude Code session variables. */
    val PANE_SHELL: String =
        "env " + LocalHost.claudeSession.joinToString(" ") { "-u $it" } +
            " /bin/sh -c " + shellQuote("exec \"\${SHELL:-/bin/sh}\" -l")

    private val sessionName = Regex("[A-Za-z0-9_-]{1,256}")
    private val newSessionName = Regex("[A-Za-z0-9_][A-Za-z0-9_-]{0,31}")
    private val paneId = Regex("%[0-9]+")
    private val pid = Regex("[0-9]{1,10}")

    fun isValidSessionName(name: String): Boolean = sessionName.matches(name)

    /** Stricter, for names Binkline creates: no leading `-`, at most 32 characters. */
    fun isValidNewSessionName(name: String): Boolean = newSessionName.matches(name)

    /**
     * One shell word, read alike by sh, bash, zsh and fish: quotes and backslashes step out of the
     * single quotes into double ones.
     */
    fun shellQuote(s: String): String = buildString {
        append('\'')
        for (c in s) when (c) {
            '\'' -> append("'\"'\"'")
            '\\' -> append("'\"\\\\\"'")
            else -> append(c)
        }
        append('\'')
    }

    /** Runs a POSIX sh [script] from whichever login shell reads the line; stdin is kept. */
    fun shellNeutral(script: String): String = "exec /bin/sh -c " + shellQuote(script)

    /** Runs [command] in the user's login shell, so it sees the login PATH. */
    fun loginShellCommand(command: String): String = "exec \"\$SHELL\" -l -c " + shellQuote(command)

    private val random = SecureRandom()

    /** A fresh token, safe unquoted in sh and in tmux option names. */
    fun newMark(): String = "bl" + ByteArray(12).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** A sh prefix that reads the first line of stdin and exits 71 unless it is [mark]. */
    fun markCheck(mark: String): String {
        require(mark.matches(Regex("[A-Za-z0-9]+")))
        return "IFS= read -r m || exit 71; [ \"\$m\" = $mark ] || exit 71; "
    }

    fun marked(mark: String, text: String): ByteArray = "$mark\n$text".toByteArray(Charsets.UTF_8)

    /** Splits on unescaped `|` and drops the escaping backslashes. */
    fun splitUnescaped(line: String): List<String> {
        val fields = mutableListOf<String>()
        val field = StringBuilder()
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                c == '\\' -> {
                    if (i + 1 >= line.length) throw TmuxParseException("Dangling escape in tmux output")
                    field.append(line[i + 1])
                    i++
                }
                c == '|' -> { fields += field.toString(); field.clear() }
                else -> field.append(c)
            }
            i++
        }
        fields += field.toString()
        return fields
    }

    // ── sessions and the guard ────────────────────────────────────────────

    fun discoveryCommand(): String = "tmux list-sessions -F '$SESSION_FMT'"

    /** Lists only the session with exactly this name; null for a name tmux could misread. */
    fun guardQueryCommand(name: String): String? =
        if (!isValidSessionName(name)) null
        else "tmux list-sessions -f '#{==:#{session_name},$name}' -F '$SESSION_FMT'"

    fun classifyDiscovery(exit: Int, stdout: String, stderr: String): Discovery = when {
        exit == 127 -> Discovery.Unavailable
        exit == 0 -> try {
            var skipped = 0
            val sessions = stdout.lines().map { it.trimEnd('\r') }.filter { it.isNotEmpty() }.mapNotNull { line ->
                val f = splitUnescaped(line)
                if (f.size != 6) throw TmuxParseException("Unexpected tmux session line: ${line.take(80)}")
                val numbers = listOf(f[2], f[3], f[4], f[5]).map {
                    it.toLongOrNull() ?: throw TmuxParseException("Unexpected tmux session line: ${line.take(80)}")
                }
                if (!isValidSessionName(f[1])) { skipped++; return@mapNotNull null }
                TmuxSession(f[0], f[1], numbers[0], numbers[1].toInt(), numbers[2] > 0, numbers[3])
            }
            if (sessions.isEmpty() && skipped == 0) Discovery.Empty else Discovery.Sessions(sessions, skipped)
        } catch (e: TmuxParseException) {
            Discovery.Unexpected(e.message ?: "Unexpected tmux output")
        }
        "no server running" in stderr || "error connecting to" in stderr -> Discovery.Empty
        else -> Discovery.Unexpected(
            stderr.trim().replace(Regex("[\r\n]+"), " ").take(150).ifEmpty { "tmux did not answer (exit $exit)" },
        )
    }

    fun evaluateGuard(guard: TmuxGuard, session: TmuxSession?): TmuxGuardResult = when {
        session == null -> TmuxGuardResult.Missing
        session.name == guard.name && session.created == guard.created -> TmuxGuardResult.Match(session)
        else -> TmuxGuardResult.Mismatch(session)
    }

    /** sh text that fails unless the guarded session still stands. */
    private fun sessionCheck(guard: TmuxGuard): String =
        "[ \"\$(tmux list-sessions -f '#{==:#{session_name},${guard.name}}' -F '#{session_created}')\" = ${guard.created} ]"

    /** sh text that fails unless the pane still belongs to the guarded session. */
    private fun paneCheck(target: TmuxPaneTarget): String =
        "tmux list-panes -s -t '=${target.guard.name}' -F '#{session_created} #{pane_id}' | grep -qx '${target.guard.created} ${target.paneId}'"

    private fun clientOption(mark: String) = "@binkline_client_$mark"

    private fun validMark(mark: String) = mark.matches(Regex("[A-Za-z0-9]{1,64}"))

    /** Records the tmux client [pid] of a tab under [mark], on its session. `$$` stays unquoted. */
    fun clientRecordCommand(guard: TmuxGuard, mark: String, pid: String): String {
        require(validMark(mark) && (pid == "\$\$" || this.pid.matches(pid)))
        return "tmux set-option -t '=${guard.name}:' ${clientOption(mark)} $pid"
    }

    /** sh text setting `c` to the line that [list] prints for the client recorded under [mark]. */
    private fun recordedClient(guard: TmuxGuard, mark: String, list: String): String =
        "p=\$(tmux show-options -qv -t '=${guard.name}:' ${clientOption(mark)}) && [ -n \"\$p\" ] || exit 1; " +
            "c=\$(tmux list-clients -F \"#{client_pid} $list\" | sed -n \"s/^\$p //p\" | head -n 1); [ -n \"\$c\" ] || exit 1; "

    /** Prints `name|created|/path` of the pane that the recorded client shows. */
    fun clientFolderCommand(guard: TmuxGuard, client: String): String? =
        if (!validMark(client)) null
        else shellNeutral(
            recordedClient(guard, client, "#{session_name}|#{session_created}|#{pane_current_path}") +
                "printf '%s\\n' \"\$c\"",
        )

    // ── agent panes ────────────────────────────────────────────────────────

    fun agentScanCommand(): String = "tmux list-panes -a -F '$PANE_FIELDS|#{pid}|#{pane_pid}'"

    fun captureCommand(paneId: String): String? =
        if (!this.paneId.matches(paneId)) null else "tmux capture-pane -p -t '$paneId'"

    private fun guardedCapture(target: TmuxPaneTarget, flags: String): String? =
        if (!paneId.matches(target.paneId)) null
        else shellNeutral("${paneCheck(target)} || exit 3; exec tmux capture-pane $flags -t '${target.paneId}'")

    /** The screen of a guarded pane, rows as shown. */
    fun agentCaptureCommand(target: TmuxPaneTarget): String? = guardedCapture(target, "-p")

    /** The screen of a guarded pane with wrapped rows joined. */
    fun agentJoinedCaptureCommand(target: TmuxPaneTarget): String? = guardedCapture(target, "-p -J")

    /** The last 300 lines of a guarded pane's history and its screen, wrapped rows joined. */
    fun recentCaptureCommand(target: TmuxPaneTarget): String? = guardedCapture(target, "-p -J -S -300")

    /**
     * Hands an approval decision to the hook waiting in the pane, through [ANSWER_OPTION], once the
     * pane, its server, its shown fields, its hook value and its screen are still those of the
     * checked prompt ([answerInput] carries them). Exits 0 only when the hook took the answer.
     */
    fun agentGuardedAnswerCommand(target: TmuxPaneTarget, screen: String, pane: Agents.Pane, allow: Boolean): String? {
        val id = Inbox.requestId(pane.hook)
        if (!paneId.matches(target.paneId) || !pid.matches(pane.server) || id.isEmpty()) return null
        val t = target.paneId
        val option = if (pane.family == Agents.Family.NEW) "@binkline_agent" else "@hopshell_agent"
        val answer = "$id ${if (allow) "allow" else "deny"}"
        return shellNeutral(
            "IFS= read -r rec && IFS= read -r hook && IFS= read -r sum || exit 2; " +
                "${paneCheck(target)} || exit 3; " +
                "[ \"\$(tmux display-message -p '#{pid}')\" = ${pane.server} ] || exit 4; " +
                "[ \"\$(tmux display-message -p -t '$t' '$PANE_FIELDS')\" = \"\$rec\" ] || exit 5; " +
                "[ \"\$(tmux show-options -pqv -t '$t' $option)\" = \"\$hook\" ] || exit 6; " +
                "s=\$(tmux capture-pane -p -t '$t' | { sha256sum 2>/dev/null || shasum -a 256; }) || exit 7; " +
                "[ \"\${s%% *}\" = \"\$sum\" ] || exit 7; " +
                "tmux set-option -p -t '$t' $ANSWER_OPTION '$answer' || exit 8; " +
                "i=0; while [ \$i -lt 20 ]; do " +
                "[ -z \"\$(tmux show-options -pqv -t '$t' $ANSWER_OPTION)\" ] && exit 0; sleep 0.2; i=\$((i+1)); done; " +
                "tmux set-option -pu -t '$t' $ANSWER_OPTION; exit 9",
        )
    }

    /** stdin of [agentGuardedAnswerCommand]: the pane's record, its hook value and the screen's digest. */
    fun answerInput(screen: String, pane: Agents.Pane): ByteArray {
        val sum = MessageDigest.getInstance("SHA-256").digest(screen.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return "${pane.record}\n${pane.hook}\n$sum\n".toByteArray(Charsets.UTF_8)
    }

    /** Shows the pane in its session; exit 0 once it is shown. */
    fun selectPaneCommand(target: TmuxPaneTarget): String? =
        if (!paneId.matches(target.paneId)) null
        else shellNeutral(
            "${paneCheck(target)} || exit 3; exec tmux select-window -t '${target.paneId}' \\; select-pane -t '${target.paneId}'",
        )

    /** `<pid> <tpgid>` for each shell pane pid; null when there is none or one is malformed. */
    fun shellJobCommand(pids: List<String>): String? =
        if (pids.isEmpty() || pids.any { !pid.matches(it) }) null
        else "ps -o pid= -o tpgid= -p ${pids.joinToString(",")}"

    // ── workspace creation and folder ─────────────────────────────────────

    /** tmux commands keeping the Claude Code session variables out of the session's later panes. */
    fun dropClaude(target: String): String =
        LocalHost.claudeSession.joinToString(" \\; ") { "set-environment -t $target -r $it" }

    /** A tmux command, after a separator, that sets the workspace's folder; [folder] is a shell expression. */
    fun folderOption(workspace: String, folder: String): String =
        " \\; set-option -t ${shellQuote("$workspace:")} ${Folders.OPTION} $folder"

    /** Sets the guarded workspace's folder to [arg], a shell expression; null for an unusable one. */
    fun setWorkspaceFolderCommand(guard: TmuxGuard, arg: String): String? =
        if (arg.isBlank() || arg.any { it == '\n' || it == '\r' || it == '\u0000' }) null
        else shellNeutral("${sessionCheck(guard)} || exit 3; exec tmux set-option -t '=${guard.name}:' ${Folders.OPTION} $arg")

    // ── workspace life cycle ───────────────────────────────────────────────

    /** Renames the guarded workspace to [to]; null for a name Binkline would not create. */
    fun renameCommand(guard: TmuxGuard, to: String): String? =
        if (!isValidNewSessionName(to)) null
        else shellNeutral("${sessionCheck(guard)} || exit 3; exec tmux rename-session -t '=${guard.name}' '$to'")

    /** Ends the guarded workspace with its windows and their programs. */
    fun killCommand(guard: TmuxGuard): String =
        shellNeutral("${sessionCheck(guard)} || exit 3; exec tmux kill-session -t '=${guard.name}'")

    /** Splits the pane in two, the new one right of it or below it, in its folder. */
    fun splitCommand(target: TmuxPaneTarget, below: Boolean): String? =
        if (!paneId.matches(target.paneId)) null
        else "tmux split-window ${if (below) "-v" else "-h"} -t '${target.paneId}' -c '#{pane_current_path}'"

    /** Opens a window in the guarded workspace, in its folder; prints `%pane pid` as [Launcher.createCommand] does. */
    fun newWindowCommand(guard: TmuxGuard): String =
        shellNeutral(
            "${sessionCheck(guard)} || exit 3; " +
                "exec tmux new-window -P -F '#{pane_id} #{pid}' -t '=${guard.name}:' -c ${Folders.WINDOW_DIR} -- $PANE_SHELL",
        )

    /** The last 2,000 lines of the guarded workspace's active pane, wrapped rows joined. */
    fun historyCommand(guard: TmuxGuard): String =
        shellNeutral("${sessionCheck(guard)} || exit 3; exec tmux capture-pane -p -J -S -2000 -t '=${guard.name}:'")

    // ── terminal tabs ──────────────────────────────────────────────────────

    /** Prints `name|created|%N` for the workspace's active pane. */
    fun paneTargetQueryCommand(guard: TmuxGuard): String =
        "tmux display-message -p -t '=${guard.name}:' '#{session_name}|#{session_created}|#{pane_id}'"

    /** Prints 1 while the pane shows a full-screen program, else 0. */
    fun paneAlternateCommand(target: TmuxPaneTarget): String? =
        if (!paneId.matches(target.paneId)) null else "tmux display-message -p -t '${target.paneId}' '#{alternate_on}'"

    /** Prints the folder of the guarded workspace's active pane. */
    fun paneFolderCommand(guard: TmuxGuard): String =
        shellNeutral("${sessionCheck(guard)} || exit 3; exec tmux display-message -p -t '=${guard.name}:' '#{pane_current_path}'")

    fun parsePaneTarget(output: String, guard: TmuxGuard): TmuxPaneTarget? {
        val f = output.trim().split('|')
        if (f.size != 3 || f[0] != guard.name || f[1] != guard.created.toString() || !paneId.matches(f[2])) return null
        return TmuxPaneTarget(guard, f[2])
    }

    /** Scrolls the pane's copy mode by [delta] rows, up when negative; null for no movement. */
    fun copyModeScrollCommand(target: TmuxPaneTarget, delta: Int): String? =
        if (delta == 0 || !paneId.matches(target.paneId)) null
        else "tmux send-keys -X -N ${Math.abs(delta)} -t '${target.paneId}' ${if (delta < 0) "scroll-up" else "scroll-down"}"

    fun enterCopyModeCommand(target: TmuxPaneTarget): String = "tmux copy-mode -e -t '${target.paneId}'"

    /** Leaves copy mode and prints `0` once the pane is out of it. */
    fun leaveCopyModeCheckedCommand(target: TmuxPaneTarget): String? =
        if (!paneId.matches(target.paneId)) null else leaveCopyMode("'${target.paneId}'")

    private fun leaveCopyMode(pane: String): String =
        "tmux if-shell -F -t $pane '#{pane_in_mode}' \"send-keys -X -t $pane cancel\" \\; display-message -p -t $pane '#{pane_in_mode}'"

    /** The same, for the pane that the client recorded under [client] shows. */
    fun leaveClientCopyModeCheckedCommand(guard: TmuxGuard, client: String): String? =
        if (!validMark(client)) null
        else shellNeutral(recordedClient(guard, client, "#{pane_id}") + "exec " + leaveCopyMode("\"\$c\""))

    // ── the panel ──────────────────────────────────────────────────────────

    /**
     * git status of [folder] between markers, with fsmonitor, lazy fetches and optional locks off.
     * A repo with content filters, or a partial clone on a git without GIT_NO_LAZY_FETCH (2.46), is
     * refused rather than read.
     */
    fun gitStatusCommand(folder: String): String? {
        if (!folder.startsWith("/") || folder.any(Char::isISOControl)) return null
        return shellNeutral(
            "cd -- ${shellQuote(folder)} || exit 1; " +
                "top=\$(git rev-parse --show-toplevel 2>/dev/null) || { echo __BINKLINE_GIT_NOT__; exit 0; }; " +
                "if git config --get-regexp '^filter[.].*[.](clean|smudge|process)\$' >/dev/null 2>&1; then echo '__BINKLINE_GIT_REFUSED__ 92'; exit 0; fi; " +
                "if [ -n \"\$(git config --get extensions.partialclone)\" ]; then " +
                "set -- \$(git version | tr -c '0-9\\n' ' '); " +
                "[ \"\$1\" -gt 2 ] || { [ \"\$1\" -eq 2 ] && [ \"\$2\" -ge 46 ]; } || { echo '__BINKLINE_GIT_REFUSED__ 91'; exit 0; }; fi; " +
                "printf '__BINKLINE_GIT_TOP__\\n%s\\n__BINKLINE_GIT_STATUS__\\n' \"\$top\"; " +
                "GIT_NO_LAZY_FETCH=1 GIT_OPTIONAL_LOCKS=0 exec git -c core.fsmonitor=false status --porcelain=v1 --branch",
        )
    }

    /**
     * The git diff of the repo around the current folder, against HEAD, in the protocol
     * DiffParser.parse reads: `__HOPSHELL_DIR__ top`, the patch, `__HOPSHELL_UNTRACKED__`, at most
     * 50 `?? name` lines, `__HOPSHELL_END__ <diff exit> <status exit> <1 with submodules>`; or
     * `__HOPSHELL_NOT_GIT__` and the folder. The output is cut at 2 MB, end line and all. Repos
     * that status refuses are refused the same way, as exit 90 (filters) or 91 (partial clone).
     */
    private const val DIFF_SCRIPT =
        "top=\$(git rev-parse --show-toplevel 2>/dev/null) || { printf '__HOPSHELL_NOT_GIT__\\n%s\\n' \"\$PWD\"; exit 0; }; " +
            "cd -- \"\$top\" || exit 1; { printf '__HOPSHELL_DIR__ %s\\n' \"\$top\"; s=0; [ -s .gitmodules ] && s=1; " +
            "if git config --get-regexp '^filter[.].*[.](clean|smudge|process)\$' >/dev/null 2>&1; then printf '__HOPSHELL_END__ 90 0 %s\\n' \$s; exit 0; fi; " +
            "if [ -n \"\$(git config --get extensions.partialclone)\" ]; then set -- \$(git version | tr -c '0-9\\n' ' '); " +
            "[ \"\$1\" -gt 2 ] || { [ \"\$1\" -eq 2 ] && [ \"\$2\" -ge 46 ]; } || { printf '__HOPSHELL_END__ 91 0 %s\\n' \$s; exit 0; }; fi; " +
            "export GIT_NO_LAZY_FETCH=1 GIT_OPTIONAL_LOCKS=0; h=HEAD; git rev-parse -q --verify HEAD >/dev/null || h=\$(git hash-object -t tree /dev/null); " +
            "git -c core.fsmonitor=false -c core.quotepath=false diff --no-color --no-ext-diff --no-textconv -M --ignore-submodules=all \"\$h\" --; d=\$?; " +
            "echo __HOPSHELL_UNTRACKED__; u=\$(git -c core.fsmonitor=false -c core.quotepath=false status --porcelain=v1 --ignore-submodules=all); e=\$?; " +
            "printf '%s\\n' \"\$u\" | grep '^?? ' | head -n 50; printf '__HOPSHELL_END__ %s %s %s\\n' \$d \$e \$s; } | head -c 2000000"

    /** The diff capture of [folder]; null when the folder is unusable. */
    fun diffCaptureCommand(folder: String): String? =
        if (!folder.startsWith("/") || folder.any(Char::isISOControl)) null
        else shellNeutral("cd -- ${shellQuote(folder)} || exit 1; $DIFF_SCRIPT")

    /** The diff capture of the guarded workspace's active pane folder; exit 3 when the workspace is gone. */
    fun workspaceDiffCommand(guard: TmuxGuard): String = shellNeutral(
        "${sessionCheck(guard)} || exit 3; d=\$(tmux display-message -p -t '=${guard.name}:' '#{pane_current_path}') && cd -- \"\$d\" || exit 1; $DIFF_SCRIPT",
    )
}
