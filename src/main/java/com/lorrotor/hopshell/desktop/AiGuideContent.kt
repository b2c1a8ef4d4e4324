package com.lorrotor.hopshell.desktop

/**
 * The in-app guide to AI, in plain text. Any point may carry a "(Pro)"
 * marker, which [proSplit] separates from the rest of the text.
 */
object AiGuideContent {
    data class Part(val title: String, val body: String, val points: List<String>)

    val parts = listOf(
        Part(
            "Ask and Explain",
            "The AI reads only what you choose. It never types or runs anything by itself.",
            listOf(
                "Explain: select text in a terminal, right-click, Explain selection with AI.",
                "Ask AI for a command: describe what you want and get one command. Insert types it without Enter.",
                "Ask more: follow up on any answer. Fix: one command that fixes the error.",
            ),
        ),
        Part(
            "Review and catch up",
            "For when an agent has been working without you.",
            listOf(
                "Review with AI (Pro): a second opinion on a diff, a plan, a file or recent output.",
                "What happened? (Pro): a short catch-up on a session you stepped away from.",
            ),
        ),
        Part(
            "Who answers",
            "You choose in Settings → AI. Auto asks the host's claude first.",
            listOf(
                "Your own claude or codex on the host: runs there, under your account.",
                "Your API key: goes to that provider only, billed by them.",
                "Binkline AI (Pro): nothing to set up. Choose it in Settings → AI.",
            ),
        ),
    )

    /** Splits a point at " (Pro)" into the text before and after it; null if it has no such marker. */
    fun proSplit(line: String): Pair<String, String>? {
        /**
         * A point must have text before the marker: at > 0 means a point starting with " (Pro)"
         * gives null.
         */
        val at = line.indexOf(" (Pro)")
        /**
         * Example: "What happened? (Pro): a short catch-up" splits into "What happened?" and ": a
         * short catch-up". The second part keeps its leading colon and space.
         */
        return if (at > 0) line.take(at) to line.substring(at + " (Pro)".length) else null
    }
}
