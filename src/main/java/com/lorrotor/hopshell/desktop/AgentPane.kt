package com.lorrotor.hopshell.desktop

/** A pane with its agent status and the prompt it shows, if any. */
data class AgentPane(val pane: Agents.Pane, val status: Agents.Status, val prompt: Agents.Prompt? = null)
