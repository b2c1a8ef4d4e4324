package com.lorrotor.hopshell.desktop

/** The Pro offer's copy and the checks for when to show it. */
object ProNudge {

    /** Pro is on unless BINKLINE_PRO is set to "0". */
    val on: Boolean get() = System.getenv("BINKLINE_PRO") != "0"

    /** Whether the demo Pro page shows: Pro is on but not active. */
    fun demoProPage(on: Boolean, active: Boolean): Boolean = on && !active

    /**
     * The 14 days here and in TRIAL are copy only and must be changed together.
     */
    const val HINT = "Approve this from here with Pro. Try it free for 14 days."

    /** Offered when Pro is on, the hint has not been seen, something is actionable and no key is set. */
    fun trialHint(on: Boolean, seen: Boolean, actionable: Boolean, hasKey: Boolean): Boolean =
        on && !seen && actionable && !hasKey

    /**
     * Price and trial length are not enforced here.
     */
    const val TRIAL = "14 days free, then US$24.99 a year. Cancel any time before it renews."

    /**
     * Display copy only; nothing here checks these against features.
     */
    val features = listOf(
        "Approve and Deny for waiting agents",
        "Agent notifications and finished alerts",
        "The agent launcher",
        "View changes: the files an agent changed",
        "What happened? catch-up",
        "Review with AI, with any provider",
        "Binkline AI: answers with no key and no setup"
    )
}
