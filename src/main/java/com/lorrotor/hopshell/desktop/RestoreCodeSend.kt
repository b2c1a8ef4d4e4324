package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState

// Finishes a restore with the entered code.
internal suspend fun restoreCodeSend(replace: String, code: MutableState<String>): Restore {
    val link = ProNow.link
    val restoreFinish = link::restoreFinish
    val code1 = code.value
    // The entered code goes first and replace second, in restoreFinish's parameter order.
    return restoreFinish(code1, replace)
}
