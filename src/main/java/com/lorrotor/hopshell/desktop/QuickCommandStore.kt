/*
 * Saves quick commands as tab-separated lines in quick-commands.tsv under AppDir.path(); load
 * falls back to an empty list if reading or parsing fails.
 */
package com.lorrotor.hopshell.desktop

import java.io.File

object QuickCommandStore {
    private val file: File
        get() = File(AppDir.path(), "quick-commands.tsv")

    // One command per line: name, autoRun flag (0/1) and command text, separated by tabs.
    fun parse(text: String): List<QuickCommand> = text.lineSequence()
        .mapNotNull { line ->
            val f = line.split('\t')
            // Only lines shaped like "name\t1\tls" survive, becoming QuickCommand("name", "ls",
            // autoRun = true); invalid commands drop out, the first per name is kept, and at most
            // 30 remain.
            if (f.size != 3 || f[1] !in listOf("0", "1")) return@mapNotNull null
            runCatching { QuickCommand(f[0], f[2], f[1] == "1").validated() }.getOrNull()
        }
        .distinctBy { it.name }
        .take(30)
        .toList()

    fun format(commands: List<QuickCommand>): String =
        commands.joinToString("") { "${it.name}\t${if (it.autoRun) 1 else 0}\t${it.command}\n" }

    fun load(): List<QuickCommand> = runCatching { parse(file.readText()) }.getOrDefault(emptyList())
    fun save(commands: List<QuickCommand>) = writeWhole(file, format(commands))
}
