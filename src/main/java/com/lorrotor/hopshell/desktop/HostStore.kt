/*
 * Keeps host profiles as tab-separated lines in hosts.tsv under the app directory. parse turns
 * text into valid profiles, format writes them back out, and load and save join these to the file.
 * A missing port is written as an empty third field, which parse reads back as null.
 */
package com.lorrotor.hopshell.desktop

import java.io.File

/** hosts.tsv: one `name<TAB>destination<TAB>port` line per host. */
object HostStore {
    private fun file(): File = File(AppDir.path(), "hosts.tsv")

    /** Malformed or invalid lines are skipped; a repeated name keeps its first line. */
    fun parse(text: String): List<HostProfile> =
        text.lineSequence().mapNotNull { line ->
            val f = line.split('\t')
            // A blank line splits into one field, so it is skipped along with lines of more than
            // three fields.
            if (f.size !in 2..3) return@mapNotNull null
            val port = when {
                // For example, "pi\tpi.local\t" gives null, while "pi\tpi.local\tabc" drops the
                // whole line.
                f.getOrNull(2).isNullOrEmpty() -> null
                else -> f[2].toIntOrNull() ?: return@mapNotNull null
            }
            HostProfile(f[0], f[1], port).takeIf { it.valid && '\t' !in it.name }
        }.distinctBy { it.name }.toList()

    fun format(hosts: List<HostProfile>): String =
        hosts.joinToString("") { "${it.name}\t${it.destination}\t${it.port ?: ""}\n" }

    /**
     * A missing or unreadable file gives an empty list instead of an exception.
     */
    fun load(): List<HostProfile> = runCatching { parse(file().readText()) }.getOrDefault(emptyList())

    fun save(hosts: List<HostProfile>) = writeWhole(file(), format(hosts))
}
