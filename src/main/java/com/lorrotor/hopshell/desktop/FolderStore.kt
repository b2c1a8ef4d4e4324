package com.lorrotor.hopshell.desktop

import java.io.File

/**
 * The folders the operator has pulled into tmux, remembered per host.
 *
 * Stored as a plain tsv (`host<TAB>folder` per line) in the app directory,
 * most recent first, at most [KEEP] per host.
 */
object FolderStore {

    const val KEEP = 5

    private fun file(): File = File(AppDir.path(), "folders.tsv")

    /** Parse remembered folders: lines without a host or with a blank folder
     * are skipped; each host keeps its first-seen order, unique and capped. */
    fun parse(text: String): Map<String, List<String>> =
        text.lineSequence()
            .mapNotNull { line ->
                val tab = line.indexOf('\t')
                // Tab at 0 or none drops the line, so the host is never empty; later tabs stay in
                // the folder, e.g. "h\ta\tb" gives folder "a\tb".
                if (tab <= 0) null else line.substring(0, tab) to line.substring(tab + 1)
            }
            .filter { (_, folder) -> folder.isNotBlank() }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, folders) -> folders.distinct().take(KEEP) }

    /**
     * Each line ends with a newline; an empty map gives an empty string.
     */
    fun format(all: Map<String, List<String>>): String =
        all.entries.joinToString("") { (host, folders) ->
            folders.joinToString("") { folder -> "$host\t$folder\n" }
        }

    /** Move [folder] to the front of [host]'s list, dropping duplicates and
     * capping the list. */
    fun used(all: Map<String, List<String>>, host: String, folder: String): Map<String, List<String>> {
        // Trimmed so " /x" and "/x" count as one entry.
        val clean = folder.trim()
        // With KEEP 5, [a,b,c,d,e] used with f gives [f,a,b,c,d]; used with c gives [c,a,b,d,e].
        val folders = (listOf(clean) + all[host].orEmpty().filterNot { it == clean }).take(KEEP)
        return all + (host to folders)
    }

    /**
     * A missing or unreadable file yields no folders instead of an error.
     */
    fun load(): Map<String, List<String>> =
        try { parse(file().readText()) } catch (_: Throwable) { emptyMap() }

    /** Rewrite the whole file. */
    fun save(all: Map<String, List<String>>) {
        writeWhole(file(), format(all))
    }
}
