package com.lorrotor.hopshell.desktop

/** Decides whether a Pro feature runs or opens Pro instead. */
object ProGate {
    /**
     * Locked when the nudge is on and Pro is not active. By default reads [ProNudge.on] and
     * [ProNow]'s current state.
     */
    fun locked(
        on: Boolean = ProNudge.on,
        active: Boolean = ProNow.status.state.active,
    ): Boolean = on && !active

    /**
     * Reads no global state; the lock comes in as an argument, typically from locked().
     */
    fun decide(locked: Boolean, feature: ProFeature): Decision =
        if (locked) Decision.OpenPro(feature) else Decision.Run

    /**
     * Sealed, so a when over Decision needs no else branch.
     */
    sealed interface Decision {
        /** The gesture proceeds. */
        data object Run : Decision

        /** The gesture is held and Pro is what would let it continue. */
        data class OpenPro(val feature: ProFeature) : Decision
    }
}
