package com.lorrotor.hopshell.desktop

/** One past AI answer. */
data class AiEntry(
    val kind: String,
    val question: String,
    val time: String,
    val answer: String,
)
