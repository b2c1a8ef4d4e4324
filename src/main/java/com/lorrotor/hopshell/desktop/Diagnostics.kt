package com.lorrotor.hopshell.desktop

import java.net.URLEncoder

/**
 * Builds the plain-text diagnostics report: version and platform, then one
 * line per host under a generic label. Paths under the home folder are
 * shortened to `~` and scan notes are reduced to a category, their text dropped.
 */
object Diagnostics {

    /**
     * A `mailto:` link for a support mail with the report (cut to its first
     * 4000 characters) as the body.
     */
    fun mailUri(report: String): String {
        // Form encoding turns spaces into +, which a mailto body would keep literally; a real + is
        // already escaped to %2B, so this replace only touches spaces.
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
        val subject = "Binkline for Mac diagnostics"
        // The cut counts characters before encoding, so the encoded body can be longer.
        val body = "What went wrong?\n\n\n---\n" + report.take(4_000)
        return "mailto:support@mail.example?subject=${enc(subject)}&body=${enc(body)}"
    }

    /** A free-text scan note reduced to what it can mean, with its text dropped. */
    fun noteKind(note: String): String = when {
        // First match wins. A note not recognised here becomes a generic error, so its text never
        // reaches the report.
        note.startsWith("tmux is not installed") -> "tmux not installed"
        note == "No tmux workspaces." -> "no tmux workspaces"
        note.contains(" hidden: only names with letters") -> "some workspaces hidden (unsupported names)"
        else -> "an error (details left out)"
    }

    /** The state of one host as shown in the report. */
    data class HostRow(
        val local: Boolean,
        val connected: Boolean,
        val tmux: Boolean,
        val scanned: Boolean,
        val note: String?,
        val workspaces: Int,
        val waiting: Int,
        val hook: HookInstall.State?
    )

    data class Input(
        val version: String,
        val macos: String,
        val arch: String,
        val java: String,
        val tmuxPath: String?,
        val tmuxVersion: String?,
        val aiMode: String,
        val hosts: List<HostRow>,
        val tabs: Int,
        val finished: Int,
        val home: String
    )

    /**
     * The trailing slash keeps /Users/al from matching /Users/alice, and an empty home shortens
     * nothing. For example, /Users/al/bin/tmux becomes ~/bin/tmux.
     */
    private fun home(path: String, home: String): String =
        if (home.isNotEmpty() && (path == home || path.startsWith("$home/")))
            "~" + path.removePrefix(home) else path

    private fun hook(state: HookInstall.State?): String = when (state) {
        HookInstall.Installed -> "installed"
        HookInstall.Outdated -> "outdated"
        HookInstall.Missing -> "not installed"
        is HookInstall.Unreadable -> "unreadable"
        null -> "not checked"
    }

    fun report(i: Input): String {
        // Without a path this reads not found, even if a version is known.
        val tmux = i.tmuxPath?.let { home(it, i.home) }?.plus(
            i.tmuxVersion?.let { " ($it)" } ?: ""
        ) ?: "not found"
        val header = listOf(
            "Binkline for Mac diagnostics",
            "Binkline: ${i.version}",
            "macOS: ${i.macos} (${i.arch})",
            "Java: ${i.java}",
            "tmux on This Mac: $tmux",
            "AI: ${i.aiMode}",
            "Open tabs: ${i.tabs} · Finished alerts: ${i.finished}",
            "Hosts: ${i.hosts.size}"
        )
        // SSH hosts are numbered in order instead of named.
        var hostNumber = 0
        val hosts = i.hosts.map { h ->
            val label = if (h.local) "This Mac" else "SSH host ${++hostNumber}"
            val parts = mutableListOf<String>()
            if (!h.local) parts += if (h.connected) "connected" else "not connected"
            // A disconnected SSH host shows only its connection state.
            if (h.local || h.connected) {
                parts += if (h.tmux) "tmux yes" else "tmux no"
                if (h.scanned) parts += "${h.workspaces} workspaces · ${h.waiting} waiting"
                parts += "Claude hook ${hook(h.hook)}"
            }
            val line = "- $label: ${parts.joinToString(" · ")}"
            // A null or blank note adds no note line.
            val note = h.note?.takeIf { it.isNotBlank() }
            if (note != null) line + "\n  note: ${noteKind(note)}" else line
        }
        return (header + hosts).joinToString("\n").trimEnd()
    }
}
