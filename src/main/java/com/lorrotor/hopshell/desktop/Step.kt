package com.lorrotor.hopshell.desktop

/** One step's outcome: waiting, done with a status, failed, or to be retried. */
sealed interface Step {
    data object Waiting : Step
    data class Done(val status: ProStatus) : Step
    data class Failed(val message: String) : Step
    /**
     * The note is optional and may be left null.
     */
    data class Retry(val note: String? = null) : Step
}
