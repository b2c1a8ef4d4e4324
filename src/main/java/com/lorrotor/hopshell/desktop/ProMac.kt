package com.lorrotor.hopshell.desktop

/** A paired Mac: its id, its label and, if known, when it was last seen. */
data class ProMac(val id: String, val label: String, val lastSeen: Long?)
