package com.lorrotor.hopshell.desktop

/** Help-hint builders: [t] makes a plain text part, [c] a command part. */
internal fun t(value: String) = HelpPart(value)
/**
 * Only c sets command; t keeps the default false.
 */
internal fun c(value: String) = HelpPart(value, command = true)
