package com.lorrotor.hopshell.desktop

/** What is asked of a model, and what comes back. */
object AiAsk {
    enum class Kind { REVIEW, SUMMARY, EXPLAIN, COMMAND }

    /** A model's answer, or why there is none; [via] is the route that answered. */
    sealed class Reply {
        abstract val via: AiMode?

        data class Text(val text: String, override val via: AiMode? = null) : Reply()

        /** [nothingAsked]: the text never reached a model, so another route may take it. */
        data class Error(val message: String, val nothingAsked: Boolean = false, val mode: AiMode? = null) : Reply() {
            override val via: AiMode? get() = mode
        }
    }
}
