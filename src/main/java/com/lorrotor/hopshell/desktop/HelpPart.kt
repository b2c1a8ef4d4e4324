package com.lorrotor.hopshell.desktop

/** A help-hint segment; [command] marks it as a command span rather than plain text. */
data class HelpPart(val text: String, val command: Boolean = false)
