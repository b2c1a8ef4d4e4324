package com.lorrotor.hopshell.desktop

/** The features that need Pro, each with its display label. */
enum class ProFeature(val label: String) {
    /**
     * Labels are display text; entry order fixes ordinal and values() order.
     */
    APPROVE("Approve and Deny"),
    ALERTS("Agent notifications and finished alerts"),
    LAUNCHER("The agent launcher"),
    VIEW_CHANGES("View changes"),
    WHAT_HAPPENED("What happened?"),
    REVIEW("Review with AI"),
    BINKLINE_AI("Binkline AI"),
}
