package com.lorrotor.hopshell.desktop

/** One terminal palette preset. `cursor` is the *colour* preset (the block/bar
 * shape and blink are separate, app-wide [Prefs] options); `ansi` is the 16
 * colours. */
data class TerminalPreset(
    val id: String, val bg: String, val fg: String, val cursor: String, val ansi: List<String>,
)
