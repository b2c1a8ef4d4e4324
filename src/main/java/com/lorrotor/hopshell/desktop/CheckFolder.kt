/*
 * Creates the folder when asked, then checks it; returns null when it is a folder, otherwise a
 * message for the user.
 */
package com.lorrotor.hopshell.desktop

internal fun checkFolder(create: Boolean, host: Host, arg: String): String? = runCatching {
    if (create) {
        val made = host.exec(Folders.createCommand(arg), 10)
        if (made.exit != 0) {
            return when {
                made.stderr.contains("No such file") ->
                    "The folder above it isn't there. Create folder makes one level only."
                else -> made.stderr.trim().replace(Regex("[\\r\\n]+"), " ")
                    .take(150).ifEmpty { "Could not create the folder." }
            }
        }
    }
    // Exit codes map to results: 0 means a folder, 1 gives "missing", 2 means a file; creation
    // failures have already returned.
    when (host.exec(Folders.checkCommand(arg), 10).exit) {
        0 -> null
        1 -> "missing"
        2 -> "That's a file, not a folder."
        else -> "Could not check the folder on ${host.title}."
    }
}.getOrElse { "Could not check the folder: ${it.message}" }
