package com.lorrotor.hopshell.desktop

/** Panel content views, each with its display label. */
enum class PanelView(val label: String) {
    /**
     * The label is the display text and is independent of the constant name.
     */
    FILES("Files"), CHANGES("Changes"), AI("AI"), PORTS("Ports"), NOTES("Notes"),
    AGENTS("Agents"),
}
