package com.lorrotor.hopshell.desktop

/** The Pro states, each with its display label. */
enum class ProState(val label: String) {
    FREE("Free"), TRIAL("Trial"), PRO("Pro"),
    GRACE("Payment problem: Pro continues for a few days"),
    /**
     * ENDED and TRIAL_USED are not active, so they read as inactive like FREE.
     */
    ENDED("Pro has ended"),
    TRIAL_USED("Your free trial was used before. Pro starts with your first payment.");

    /** Trial, Pro and the grace period all count as active. */
    val active get() = this == TRIAL || this == PRO || this == GRACE
}
