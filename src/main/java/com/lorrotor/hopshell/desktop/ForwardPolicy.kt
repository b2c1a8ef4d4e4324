package com.lorrotor.hopshell.desktop

import java.net.InetAddress
import java.net.ServerSocket

/** Validation and local port selection for port forwards. */
object ForwardPolicy {
    /** Validated remote port and optional explicit local port. */
    fun validate(host: String, remote: String, local: String, count: Int): Pair<Int, Int?> {
        // count is the number of forwards already present, so seven existing still allows an
        // eighth.
        require(count < 8) { "At most 8 forwards per host." }
        // Colons are allowed for IPv6 literals; 253 is the DNS name length limit.
        require(host.length in 1..253 && host.matches(Regex("[A-Za-z0-9._:-]+"))) { "Enter a valid remote host." }
        val port = remote.toIntOrNull()
        require(port != null && port in 1..65535) { "Remote port must be 1–65535." }
        val chosen = local.takeIf(String::isNotBlank)?.toIntOrNull()
        // A blank local port yields null, meaning auto.
        require(local.isBlank() || (chosen != null && chosen in 1024..65535)) { "Local port must be 1024–65535 or blank for Auto." }
        return port to chosen
    }

    /** Returns the requested port when it is at least 1024 and can be bound on
     *  loopback, otherwise a free port assigned by the OS. */
    fun auto(port: Int): Int {
        val loopback = InetAddress.getByName("127.0.0.1")
        // The probe socket closes at once, so the port can be taken again before it is used.
        if (port >= 1024 && runCatching { ServerSocket(port, 1, loopback).use { } }.isSuccess) return port
        // Port 0 asks the OS for any free port.
        return ServerSocket(0, 1, loopback).use { it.localPort }
    }
}
