package com.lorrotor.hopshell.desktop

/** A titled group of questions. */
data class FaqGroup(
    val title: String,
    val faqs: List<Faq>,
)
