/*
 * Immutable session record with field-based equality and copy from data class.
 */
package com.lorrotor.hopshell.desktop

data class TmuxSession(
    val id: String,
    val name: String,
    val created: Long,
    val windows: Int,
    val attached: Boolean,
    val activity: Long,
)
