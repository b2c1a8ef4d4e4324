package com.lorrotor.hopshell.desktop

/**
 * An outbound AI request — what to review (or have a prompt answered), on which
 * host, with an optional free-text note.
 */
data class ReviewRequest(
    val title: String,
    val text: String,    // captured content to send
    val host: Host,
    /** True when the content was cut before sending. */
    val cut: Boolean = false,
    /** An optional question/task the user asked. */
    val note: String? = null,
    /** The request's intent. */
    val kind: AiAsk.Kind = AiAsk.Kind.REVIEW,
    /** The captured tab, if any. */
    val tab: Tab? = null,
)
