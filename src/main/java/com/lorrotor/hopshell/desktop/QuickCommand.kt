/*
 * Value object for a quick command; validated() reuses Snippet's checks, returning itself.
 */
package com.lorrotor.hopshell.desktop

data class QuickCommand(
    val name: String,
    val command: String,
    val autoRun: Boolean = false,
) {
    fun validated() = apply { Snippet(name, command).validated() }
}
