/*
 * Kinds of coding agent, each carrying a human-readable display label.
 */
package com.lorrotor.hopshell.desktop

enum class AgentKind(val label: String) {
    CODEX("Codex"), CLAUDE("Claude"), OTHER("Agent")
}
