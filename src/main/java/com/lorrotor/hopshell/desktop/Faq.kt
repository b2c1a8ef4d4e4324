package com.lorrotor.hopshell.desktop

/** One question and the parts of its answer. */
data class Faq(
    val q: String,
    val parts: List<HelpPart>,
) {
    constructor(q: String, vararg parts: HelpPart) : this(q, parts.toList())

    /**
     * Case-insensitive match on the question or any part's text; an empty query matches every Faq.
     */
    fun matches(query: String): Boolean =
        q.contains(query, ignoreCase = true) ||
            parts.any { it.text.contains(query, ignoreCase = true) }
}
