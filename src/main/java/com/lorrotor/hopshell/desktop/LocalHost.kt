package com.lorrotor.hopshell.desktop

import com.pty4j.PtyProcess
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The local machine as a [Host]: commands and shells run as local processes.
 */
object LocalHost : Host {
    override val id = "local"
    override val title = "This Mac"

    /** The login shell from `SHELL`, or `/bin/zsh` if it is unset or not executable. */
    val shell: String =
        (System.getenv("SHELL")?.takeIf { File(it).canExecute() } ?: "/bin/zsh")

    /**
     * tmux discovery is lazy: the first lookup runs once, on first use of
     * [tmuxPath]. If it found nothing, a new lookup may be started on a
     * background thread once 10 seconds have passed since the last one.
     */
    @Volatile
    private var tmuxFound: String? = null
    @Volatile
    private var tmuxAskedAt: Long = 0L
    private val tmuxAsking = AtomicBoolean(false)

    /**
     * Kotlin's default lazy is synchronized, so concurrent first callers all wait for this one
     * lookup and it never runs twice.
     */
    private val firstTmuxAsk: Unit by lazy {
        askTmux()
    }

    /** Asks a login shell where tmux is and caches the answer. */
    private fun askTmux() {
        // The time is taken before the slow shell call, so the 10-second wait counts from when a
        // lookup starts.
        tmuxAskedAt = System.currentTimeMillis()
        // This uses scrubbed rather than childEnv, because childEnv reads tmuxPath and would
        // re-enter this lookup.
        tmuxFound = resolveTmux(runProcess(listOf(shell, "-lc", "command -v tmux"), scrubbed(System.getenv()), 10L))
    }

    /**
     * Path of the tmux binary, or null if none is known yet. The first call
     * waits for the first lookup; later calls return the cached value and start
     * a background retry when one is due.
     */
    val tmuxPath: String?
        get() {
            firstTmuxAsk
            tmuxFound?.let { return it }

            // The compareAndSet lets only one retry thread run at a time, even when many callers
            // see that a retry is due.
            if (System.currentTimeMillis() - tmuxAskedAt >= 10000L &&
                tmuxAsking.compareAndSet(false, true)
            ) {
                Thread {
                    try {
                        askTmux()
                    } finally {
                        // This is in finally so that a lookup that throws still clears the flag;
                        // otherwise no retry would ever start again.
                        tmuxAsking.set(false)
                    }
                }.apply {
                    // As a daemon, a slow lookup never keeps the JVM alive at exit.
                    isDaemon = true
                    name = "tmux-lookup"
                }.start()
            }
            // The retry's answer is not awaited, so this call still returns null; a later call
            // sees the result.
            return tmuxFound
        }

    /**
     * A login shell may print other output around the path, so this takes the
     * last trimmed line that is an executable absolute path.
     */
    fun resolveTmux(result: ExecResult): String? =
        result.stdout.lineSequence()
            .map { it.trim() }
            .lastOrNull { it.startsWith("/") && File(it).canExecute() }

    /**
     * Drops tmux and Claude Code session variables inherited from the parent
     * process.
     */
    fun scrubbed(env: Map<String, String>): MutableMap<String, String> =
        env.filterKeys { key ->
            key != "TMUX" && key != "TMUX_PANE" &&
                key !in claudeSession &&
                !(key.startsWith("CLAUDE_CODE_") && "SESSION" in key)
        }.toMutableMap()

    /** Claude Code session variables, removed by name in [scrubbed]. */
    val claudeSession = listOf(
        "CLAUDECODE",
        "CLAUDE_PID",
        "CLAUDE_CODE_ENTRYPOINT",
        "CLAUDE_CODE_EXECPATH",
        "CLAUDE_CODE_SSE_PORT",
        "CLAUDE_CODE_MESSAGING_SOCKET",
        "CLAUDE_CODE_MESSAGING_TOKEN",
        "CLAUDE_CODE_CHILD_NOTES_DIR",
        "CLAUDE_CODE_SESSION_ID",
        "CLAUDE_CODE_CHILD_SESSION",
        "CLAUDE_CODE_SESSION_ATTENDED",
        "CLAUDE_CODE_BRIDGE_SESSION_ID",
    )

    fun childEnv(): MutableMap<String, String> {
        val env = scrubbed(System.getenv())
        // Put tmux's directory in front of PATH so child shells find it.
        tmuxPath?.let { tmux ->
            env["PATH"] = "${File(tmux).parent}:${env["PATH"] ?: "/usr/bin:/bin"}"
        }
        env["TERM"] = "xterm-256color"
        env["COLORTERM"] = "truecolor"
        // Only a fallback: a locale that is already set is left alone.
        if (listOf("LANG", "LC_ALL", "LC_CTYPE").all { env[it].isNullOrBlank() }) {
            env["LC_CTYPE"] = "UTF-8"
        }
        return env
    }

    override fun exec(command: String, timeoutSeconds: Long, input: ByteArray?): ExecResult =
        runProcess(listOf("/bin/sh", "-c", command), childEnv(), timeoutSeconds, input)

    override fun openShell(): PtyProcess = startPty(listOf(shell, "-l"), childEnv())

    override fun attach(guard: TmuxProtocol.TmuxGuard): Attach {
        val tmux = tmuxPath
            ?: return Attach.Refused("tmux is not installed on $title")

        val query = TmuxProtocol.guardQueryCommand(guard.name)
            ?: return Attach.Refused("Invalid workspace name")
        val result = exec(query)
        // A name that matches zero sessions, or more than one, gives a null session.
        val session = when (val discovery = TmuxProtocol.classifyDiscovery(
            result.exit, result.stdout, result.stderr,
        )) {
            is TmuxProtocol.Discovery.Sessions -> discovery.sessions.singleOrNull { it.name == guard.name }
            is TmuxProtocol.Discovery.Empty -> null
            is TmuxProtocol.Discovery.Unavailable ->
                return Attach.Refused("tmux is not installed on $title")
            is TmuxProtocol.Discovery.Unexpected -> return Attach.Refused(discovery.detail)
        }

        return when (TmuxProtocol.evaluateGuard(guard, session)) {
            is TmuxProtocol.TmuxGuardResult.Match -> {
                // tmux is run by its absolute path, not looked up on PATH.
                val pty = startPty(listOf(tmux) + GuardedAttach.tmuxArgs(guard), childEnv())
                // Record this client's pid under a fresh mark.
                val mark = TmuxProtocol.newMark()
                exec(TmuxProtocol.clientRecordCommand(guard, mark, pty.pid().toString()))
                Attach.Ok(pty, mark)
            }
            TmuxProtocol.TmuxGuardResult.Missing ->
                Attach.Refused(GuardedAttach.message(GuardedAttach.MISSING, guard.name, title)!!)
            is TmuxProtocol.TmuxGuardResult.Mismatch ->
                Attach.Refused(GuardedAttach.message(GuardedAttach.REPLACED, guard.name, title)!!)
        }
    }
}
