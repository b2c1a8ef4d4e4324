package com.lorrotor.hopshell.desktop

import java.io.File

/**
 * User-defined coding agents, saved locally as one "name<TAB>command" line
 * each. Lines that fail validation are dropped, and only the first agent of
 * each name is kept.
 */
object AgentStore {

    private val file: File get() = File(AppDir.path(), "agents.tsv")

    fun parse(text: String): List<Snippet> =
        text.lineSequence()
            .mapNotNull { line ->
                val f = line.split('\t')
                // A command containing a tab splits into more than two fields, so its line is
                // dropped.
                if (f.size != 2) return@mapNotNull null
                runCatching { Launcher.validated(Snippet(f[0], f[1])) }.getOrNull()
            }
            .distinctBy { it.name }
            .toList()

    fun format(agents: List<Snippet>): String =
        agents.joinToString("") { "${it.name}\t${it.command}\n" }

    /**
     * A missing or unreadable file gives an empty list rather than an error.
     */
    fun load(): List<Snippet> =
        runCatching { parse(file.readText()) }.getOrDefault(emptyList())

    fun save(agents: List<Snippet>) {
        writeWhole(file, format(agents))
    }
}
