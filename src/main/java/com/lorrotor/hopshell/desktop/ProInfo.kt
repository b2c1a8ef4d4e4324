/*
 * Carries Pro details: nullable day and month counts, ProMac entries and an optional me.
 */
package com.lorrotor.hopshell.desktop

data class ProInfo(
    val day: Long?,
    val month: Long?,
    val macs: List<ProMac>,
    val me: String? = null,
)
