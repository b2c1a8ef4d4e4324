package com.lorrotor.hopshell.desktop

/** Who produces the answer. */
enum class AiMode(val label: String) {
    AUTO("Auto"),
    HOST("Host claude"),
    CODEX("Host codex"),
    API("API key"),
    /**
     * Hidden by shown and treated as AUTO by effective while ProNudge.on is false.
     */
    BINKLINE("Binkline AI");

    companion object {
        /** The modes to offer: Binkline AI appears only when [on]. */
        fun shown(on: Boolean = ProNudge.on): List<AiMode> = entries.filter { it != BINKLINE || on }

        /** A saved BINKLINE behaves like AUTO when not [on]. */
        fun effective(m: AiMode, on: Boolean = ProNudge.on): AiMode = if (m == BINKLINE && !on) AUTO else m
    }
}
