package com.lorrotor.hopshell.desktop

/** A Pro state and its plan code. In the Pro state the label names the plan: "W" Pro + Mac yearly,
 *  "B" Pro + Mac, "C" Pro for Mac; any other plan reads as Pro. */
data class ProStatus(val state: ProState, val plan: String = "none") {
    val label: String get() = when {
        // Plan only matters in PRO, so a TRIAL with plan "W" still reads "Trial".
        state != ProState.PRO -> state.label
        plan == "W" -> "Pro + Mac yearly"
        plan == "B" -> "Pro + Mac"
        plan == "C" -> "Pro for Mac"
        else -> "Pro"
    }
}
