package com.lorrotor.hopshell.desktop

import java.time.Instant

/** Onboarding checklist. Each check is done/not/unknown (null = unknown). */
object GetStarted {
    /**
     * Row order here fixes the order returned by checks().
     */
    enum class Item { TMUX, WORKSPACE, HOOK, AGENT, AI }
    data class Check(val item: Item, val done: Boolean?)

    /** The five checklist rows, derived from the local probe + AI answer (null = unknown). */
    fun checks(local: HostState?, hook: HookInstall.State?, ai: Boolean?): List<Check> = listOf(
        Check(Item.TMUX, local?.let { it.tmux && (it.scanned || it.workspaces.isNotEmpty()) }),
        Check(Item.WORKSPACE, local?.let { it.workspaces.isNotEmpty() }),
        Check(Item.HOOK, hook?.let { it == HookInstall.Installed }),
        Check(Item.AGENT, local?.let { l -> l.workspaces.any { it.agents.isNotEmpty() } }),
        Check(Item.AI, ai),
    )


    /** Token in [probe]'s `found` set: `claude` is present but logged out or its login expired. */
    const val SIGNED_OUT = "claude-signed-out"
    const val CLAUDE = "claude"

    /** AI step done? Host = probed `claude` present and not signed out, Codex = `codex` present,
     *  Auto = like Host when `claude` is present, otherwise the API key; null while nothing was probed. */
    fun aiReady(mode: AiMode, found: Set<String>?, key: Boolean,
                pro: Boolean = false, on: Boolean = ProNudge.on): Boolean? = when (AiMode.effective(mode, on)) {
        // API ignores the probe, so it is never null.
        AiMode.API -> key
        AiMode.CODEX -> found?.contains("codex")
        // A present claude decides Auto even when signed out: found {claude, claude-signed-out}
        // gives false although a key exists; the key counts only when claude is absent.
        AiMode.AUTO -> found?.let { if (it.contains(CLAUDE)) SIGNED_OUT !in it else key }
        AiMode.HOST -> found?.let { it.contains(CLAUDE) && SIGNED_OUT !in it }
        AiMode.BINKLINE -> pro
    }

    /** Host AI from one probe: a bare-name line means on PATH; `"loggedIn": false` or a past
     *  `loginExpiresAt` marks a present `claude` as signed out. `now` is injectable for tests. */
    fun probe(out: String, now: Instant = Instant.now()): Set<String> {
        val lines = out.lines().map { it.trim() }
        // Lines are trimmed, so indented names match; only exact bare names count, not paths
        // containing them.
        val found = lines.filter { it == CLAUDE || it == "codex" }.toMutableSet()
        // Any matching line anywhere in the output marks logged out.
        val loggedOut = lines.any { Regex("\"loggedIn\"\\s*:\\s*false").containsMatchIn(it) }
        // Only the first loginExpiresAt found is used.
        val expiry = lines.firstNotNullOfOrNull { Regex("\"loginExpiresAt\"\\s*:\\s*\"([^\"]+)\"").find(it)?.groupValues?.get(1) }
        // an unparsable expiry counts as not expired
        val expired = expiry?.let { runCatching { Instant.parse(it) }.getOrNull() }?.let { it <= now } ?: false
        // SIGNED_OUT is added only alongside claude, so its presence implies claude.
        if (CLAUDE in found && (loggedOut || expired)) found.add(SIGNED_OUT) // present but not signed in
        return found
    }

}
