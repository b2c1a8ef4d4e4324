package com.lorrotor.hopshell.desktop

/** A listening port and the process that holds it. */
data class ListeningPort(
    val port: Int,
    val process: String,
)
