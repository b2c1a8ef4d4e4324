package com.lorrotor.hopshell.desktop

object AiHistory {
    /**
     * Example: with 20 entries held, one more pushes out the oldest, keeping 20.
     */
    const val CAP = 20

    /** Newest first; drops the oldest past the cap. */
    fun add(list: List<AiEntry>, entry: AiEntry): List<AiEntry> = (listOf(entry) + list).take(CAP)

    /** First non-blank line, trimmed and capped at 200 characters. */
    fun firstLine(text: String): String =
        (text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: "").take(200)
}
