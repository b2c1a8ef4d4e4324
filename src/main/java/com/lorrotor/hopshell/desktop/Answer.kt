package com.lorrotor.hopshell.desktop

import kotlinx.serialization.json.JsonObject

/** An answer in three forms: [Ok] with its JSON, [Err] with a code and its JSON, or [Down]. */
sealed interface Answer {
    data class Ok(val json: JsonObject) : Answer

    /**
     * Err keeps the whole JSON beside its code, not just the code.
     */
    data class Err(val code: String, val json: JsonObject) : Answer

    data object Down : Answer
}
