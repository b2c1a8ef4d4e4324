package com.lorrotor.hopshell.desktop

/** Port forward from a local loopback port to a host and port. */
data class Forward(val local: Int, val host: String, val port: Int, val socket: String) {
    val link get() = "http://127.0.0.1:$local"
    val spec get() = "127.0.0.1:$local:${if (':' in host) "[$host]" else host}:$port"
}
