/*
 * Filters quick commands by text and builds the bytes sent to the terminal.
 */
package com.lorrotor.hopshell.desktop

object QuickCommands {
    /**
     * Filter commands by case-insensitive substring match on name OR command text.
     */
    fun matches(command: QuickCommand, filter: String): Boolean =
        command.name.contains(filter, ignoreCase = true) ||
            command.command.contains(filter, ignoreCase = true)

    fun bytes(text: String, run: Boolean, bracketed: Boolean): ByteArray {
        // No control character is allowed, so only the run flag can submit: it appends a carriage
        // return, turning "ls" into "ls\r".
        require(text.none { it.isISOControl() }) { "Control characters cannot be inserted by this action" }
        val payload = if (bracketed) InsertPolicy.pasteBytes(text) else text.toByteArray(Charsets.UTF_8)
        return payload + if (run) byteArrayOf('\r'.code.toByte()) else byteArrayOf()
    }
}
