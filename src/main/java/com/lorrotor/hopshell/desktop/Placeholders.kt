/*
 * Finds {name} placeholders in a command and replaces them with given values; unknown names stay
 * as written, and ${name} or {{name}} are not treated as placeholders.
 */
package com.lorrotor.hopshell.desktop

object Placeholders {
    private val pattern = Regex("""(?<![\$\{])\{([A-Za-z_][A-Za-z0-9_-]{0,31})\}(?!\})""")

    fun names(command: String): List<String> =
        pattern.findAll(command).map { it.groupValues[1] }.distinct().toList()

    fun fill(command: String, values: Map<String, String>): String {
        require(values.values.none { it.any(Char::isISOControl) }) {
            "Values cannot contain control characters or new lines"
        }
        return pattern.replace(command) { values[it.groupValues[1]] ?: it.value }
    }
}
