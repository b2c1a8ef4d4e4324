/*
 * Carries an explain request: optional selected text, the host, and a lazily called context
 * supplier that defaults to two nulls.
 */
package com.lorrotor.hopshell.desktop

data class ExplainRequest(
    val selection: String?,
    val host: Host,
    val context: () -> Pair<TmuxProtocol.TmuxPaneTarget?, String?> = { null to null },
)
