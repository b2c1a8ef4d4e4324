/*
 * Resolves a word to the absolute path of an existing regular file, or null on any failure.
 */
package com.lorrotor.hopshell.desktop

import java.io.File

internal suspend fun resolveFile(word: String, tab: Tab, home: File): String? = runCatching {
    // Absolute and home-relative words are resolved without the tab's folder.
    val folder = if (word.startsWith("/") || word == "~" || word.startsWith("~/")) null else PanelController.folderOf(tab)
    val abs = PanelParse.resolve(word, folder, home.path) ?: return@runCatching null
    if (File(abs).isFile) abs else null
}.getOrNull()
