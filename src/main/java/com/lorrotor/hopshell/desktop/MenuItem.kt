package com.lorrotor.hopshell.desktop

/** One row in a menu. Enabled and not Pro by default. */
data class MenuItem(
    val label: String,
    val danger: Boolean = false,
    val enabled: Boolean = true,
    val pro: Boolean = false,
    val run: () -> Unit,
)
