package com.lorrotor.hopshell.desktop

// A session plus its per-agent panes.
data class Workspace(val session: TmuxSession, val agents: List<AgentPane>)
