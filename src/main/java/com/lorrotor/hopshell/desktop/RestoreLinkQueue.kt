/*
 * Holds a restore code from an incoming link until a handler is ready. receive either passes the
 * code straight on or keeps only the newest one, which ready delivers once.
 */
package com.lorrotor.hopshell.desktop

import java.net.URI

class RestoreLinkQueue {
    private var pending: String? = null
    private var consumer: ((String) -> Unit)? = null

    fun receive(uri: URI, enabled: Boolean) {
        if (!enabled) return
        val code = ProLink.restoreCode(uri) ?: return
        consumer?.invoke(code) ?: run { pending = code }
    }

    fun ready(handler: (String) -> Unit) {
        consumer = handler
        pending?.let(handler)
        pending = null
    }
}
