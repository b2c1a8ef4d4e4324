package com.lorrotor.hopshell.desktop

/** What one host looks like. */
data class HostState(
    val workspaces: List<Workspace> = emptyList(),
    val note: String? = null,
    val connected: Boolean = true,
    val scanned: Boolean = false,
    val tmux: Boolean = true,
    val panes: List<Agents.Pane> = emptyList(),
    val claudeIdle: Set<String> = emptySet(),
    val claudeWorking: Set<String> = emptySet(),
    val busyShells: Set<String> = emptySet(),
)
