package com.lorrotor.hopshell.desktop

/**
 * “Your agent is done” — which coding agents are in our tmux panes, and did
 * each one just go from working to idle (or waiting)?
 *
 *  - Agents we know: `codex` by its command, `claude` by its command (or a
 *    bare version string). Their pane titles tell working from idle: leading
 *    braille = codex working, ✳ = claude, any other leading symbol = working.
 *  - Codex asks for you with "Action Required" in its title; an explicit
 *    waiting signal wins over anything the title says.
 *  - The state machine keeps one rule: a few consecutive polls need to agree the
 *    work is really over before anyone is told. Effects are (paneKey,
 *    workedForMs) pairs.
 *
 * Deliberately conservative: ambiguous titles come out UNKNOWN and change
 * nothing, and workers under 20 s are ignored unless the pane was opted in.
 */
object AgentFinish {
    enum class Activity { WORKING, IDLE, WAITING, UNKNOWN }

    // Foreground commands of a pane sitting at a bare shell prompt. Login
    // shells carry a leading '-'.
    val SHELLS = setOf("bash", "zsh", "fish", "sh", "dash", "ksh", "tcsh", "csh", "-bash", "-zsh", "-sh")

    /**
     * The version pattern must match the whole command, so "2.1.3" counts but "v2.1.3" does not.
     */
    private fun isClaude(command: String) = command == "claude" || command == "claude.exe" || command.matches(Regex("""\d+\.\d+\.\d+"""))

    fun isAgent(command: String): Boolean = command == "codex" || isClaude(command)

    fun observe(
        panes: Map<String, Agents.Pane>,
        waitingPaneIds: Set<String>,
        claudeIdle: Set<String>,
        optIn: Set<String>,
        claudeWorking: Set<String> = emptySet(),
        busyShells: Set<String> = emptySet(),
    ): List<Tracker.Seen> =
        panes
            .filter { (key, pane) -> isAgent(pane.command) || key in optIn }
            .map { (key, pane) ->
                Tracker.Seen(
                    key,
                    activity(
                        pane,
                        pane.target.paneId in waitingPaneIds,
                        if (pane.target.paneId in claudeIdle) true else null,
                        key in optIn,
                        pane.target.paneId in claudeWorking,
                        busyShells,
                    ),
                    key in optIn,
                    // Opted-in panes are watched under a fixed name.
                    if (key in optIn) "watch" else label(pane),
                )
            }

    /// Is this pane sitting at an idle SHELL prompt — its foreground is a shell
    /// and that shell isn't running a job?
    fun idleShell(pane: Agents.Pane, busyShells: Set<String>): Boolean =
        pane.command in SHELLS && pane.target.paneId !in busyShells

    /// Which shell panes are busy (their foreground process group is a running
    /// job, not the shell itself)? `output` is one "<pane_pid> <tpgid>" per
    /// line; while the shell is merely AT the prompt tpgid equals the shell's
    /// own pid, and while a job runs it's the job's group. Busy = tpgid known
    /// and differs from the shell's pid.
    fun busyShells(panes: List<Agents.Pane>, output: String): Set<String> {
        val busyPids = output.lineSequence().mapNotNull { line ->
            val parts = line.trim().split(Regex("\\s+"))
            // Lines without exactly two fields, including blank ones, are skipped, so empty output
            // gives no busy shells.
            if (parts.size != 2) return@mapNotNull null
            val pid = parts[0].toLongOrNull()
            val tpgid = parts[1].toLongOrNull()
            // tpgid <= 0 means no foreground process group — not busy.
            if (pid == null || tpgid == null) null else if (tpgid > 0 && tpgid != pid) pid else null
        }.toSet()
        // A panePid that doesn't parse becomes null, which is never in busyPids, so that pane is
        // not busy.
        return panes
            .filter { it.command in SHELLS && it.panePid.toLongOrNull() in busyPids }
            .map { it.target.paneId }
            .toSet()
    }

    fun activity(
        pane: Agents.Pane,
        waiting: Boolean,
        claudeIdle: Boolean?,
        optIn: Boolean = false,
        claudeWorking: Boolean = false,
        busyShells: Set<String> = emptySet(),
    ): Activity {
        // An opted-in pane is working until it is back at an idle shell prompt.
        if (optIn) return if (idleShell(pane, busyShells)) Activity.IDLE else Activity.WORKING
        // An explicit waiting signal wins over everything the title says.
        if (waiting) return Activity.WAITING
        val first = pane.title.firstOrNull()
        if (pane.command == "codex") {
            return when {
                // "Action Required" is checked before the spinner, so a spinning title that asks
                // for input is still WAITING.
                pane.title.contains("Action Required") -> Activity.WAITING
                // An empty codex title has no spinner and counts as IDLE.
                first != null && first.code in 0x2800..0x28FF -> Activity.WORKING
                else -> Activity.IDLE
            }
        }
        if (isClaude(pane.command)) return when {
            // Without the ✳ marker, a leading symbol is taken as working; a letter, digit, space
            // or empty title stays UNKNOWN.
            first != '✳' -> {
                if (first != null && !first.isLetterOrDigit() && !first.isWhitespace()) Activity.WORKING else Activity.UNKNOWN
            }
            // claudeWorking is checked before claudeIdle, so working wins when both are set.
            claudeWorking -> Activity.WORKING
            claudeIdle == true -> Activity.IDLE
            else -> Activity.UNKNOWN
        }
        // No detected agent: the foreground command alone can't tell what is
        // going on, so report UNKNOWN and change nothing.
        return Activity.UNKNOWN
    }

    /** What the panel shows an agent row as, short as a label. Codex and claude
     *  speak for themselves; any other command is named as given, or as the
     *  pane's command, cut to 40 characters. */
    fun label(pane: Agents.Pane, command: String? = null): String =
        when {
            // The 40-character cut comes first; a blank result falls back to "Command".
            command != null -> command.take(40).ifBlank { "Command" }
            pane.command == "codex" -> "Codex"
            isClaude(pane.command) -> "Claude"
            else -> pane.command.take(40).ifBlank { "Command" }
        }

    /** What an agent row is on about: claude's title after the ✳, codex's
     *  title after the spinner and before the status tail. Other panes say
     *  nothing. */
    fun detail(pane: Agents.Pane): String =
        when {
            isClaude(pane.command) -> pane.title.removePrefix("✳").trim()
            // "⠋ Fixing tests | 3m" becomes "Fixing tests".
            pane.command == "codex" ->
                pane.title.trimStart { it.code in 0x2800..0x28FF || it == ' ' }
                    .substringBefore(" | ")
                    .trim()
            else -> ""
        }.take(120)

    /** How long a worker ran, in words. */
    fun ran(ms: Long): String {
        // Whole minutes only: 59 999 ms is "ran under a minute", and 3 725 000 ms is 62 min, "ran
        // 1 h 2 min".
        val min = ms / 60_000
        return when {
            min < 1 -> "ran under a minute"
            min < 60 -> "ran $min min"
            else -> "ran ${min / 60} h ${min % 60} min"
        }
    }

    /** A watched agent finished: its desktop notification, while alerts are unlocked. */
    suspend fun onFinished(pane: Agents.Pane, finish: Finished, lifetimeMs: Long) {
        if (ProGate.decide(ProGate.locked(), ProFeature.ALERTS) == ProGate.Decision.Run) {
            notifyFinished(finish, lifetimeMs, pane.target.guard)
        }
    }

    /** Pure polling state machine — observations in, (paneKey, workedForMs)
     *  out. */
    class Tracker(
        private val minWorkMs: Long = 20_000,
    ) {
        data class Seen(
            val key: String,
            val activity: Activity,
            val optIn: Boolean = false,
            val who: String = "",
        )

        private class State(
            var start: Long? = null,
            var firstIdle: Long = 0,
            var idle: Int = 0,
            /** Who we were watching (claude / codex / the command they ran); a
             *  change resets the streak. */
            var who: String = "",
        )

        private val states = mutableMapOf<String, State>()

        /** Feed one poll: `prefix` scopes this call, `seen` is what its panes
         *  look like now. Returns the finishes it recognised. */
        fun update(
            prefix: String,
            seen: List<Seen>,
            now: Long,
        ): List<Pair<String, Long>> {
            /**
             * Only keys under this prefix are dropped when missing; a seen key outside the prefix
             * still gets and keeps state.
             */
            val alive = seen.map { it.key }.toSet()
            // Panes that vanished can't keep a worker alive.
            states.keys.removeAll { it.startsWith(prefix) && it !in alive }
            val out = mutableListOf<Pair<String, Long>>()
            for (s in seen) {
                val st = states.getOrPut(s.key) { State(who = s.who) }
                // A different watched name counts as a new worker: its earlier start and idle
                // streak must not be credited to it.
                if (st.who != s.who) {
                    st.start = null
                    st.idle = 0
                    st.who = s.who
                }
                when (s.activity) {
                    Activity.WORKING -> {
                        if (st.start == null) st.start = now
                        st.idle = 0
                    }

                    // Clearing start means a pane that went to waiting never reports a finish
                    // until it is seen working again.
                    Activity.WAITING -> {
                        st.start = null
                        st.idle = 0
                    }

                    // UNKNOWN breaks the idle streak but keeps start, so an ambiguous title in
                    // between neither ends nor restarts the run.
                    Activity.UNKNOWN -> {
                        st.idle = 0
                    }

                    Activity.IDLE -> {
                        val start = st.start
                        if (start != null) {
                            // firstIdle is only set when a streak begins, so later idle polls in
                            // the same streak don't move the end time.
                            if (st.idle == 0) st.firstIdle = now
                            st.idle++
                            if (st.idle >= if (s.optIn) 1 else 2) {
                                st.start = null
                                st.idle = 0
                                // Duration runs to the first idle poll, not the confirming one:
                                // WORKING at 0, IDLE at 30 000 and IDLE at 35 000 gives worked 30
                                // 000, reported at 35 000.
                                val worked = st.firstIdle - start
                                // Short runs are ignored unless the pane was opted in.
                                if (s.optIn || worked >= minWorkMs) out += s.key to worked
                            }
                        }
                    }
                }
            }
            return out
        }

        fun forget(prefix: String) {
            states.keys.removeAll { it.startsWith(prefix) }
        }

        /** Resets the idle streaks under `prefix`, so idle polls seen so far
         *  no longer count toward a finish. */
        fun breakIdle(prefix: String) {
            // filterKeys copies the map but shares the State objects, so resetting idle here
            // changes the tracked states.
            states.filterKeys { it.startsWith(prefix) }.values.forEach { it.idle = 0 }
        }
    }
}
