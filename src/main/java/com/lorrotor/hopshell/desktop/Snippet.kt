/*
 * Pairs a name with a command; validated() returns the same instance, or throws
 * IllegalArgumentException with the given message.
 */
package com.lorrotor.hopshell.desktop

data class Snippet(val name: String, val command: String) {
    fun validated(): Snippet {
        require(name.isNotBlank() && name.length <= 40 && name.all { !it.isISOControl() })
        { "Use a name of 1–40 characters" }
        // Newlines count as ISO control characters, so a multi-line command fails here.
        require(command.isNotBlank() && command.length <= 4096 && command.none { it.isISOControl() })
        { "Use one command line, up to 4096 characters; no control characters" }
        return this
    }
}
