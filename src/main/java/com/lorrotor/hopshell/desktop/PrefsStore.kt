package com.lorrotor.hopshell.desktop

import java.io.File

/**
 * stores [Prefs] in `settings.tsv` at the [AppDir] root. [parse] and [format] translate between
 * file contents and [Prefs] without touching disk; [load] and [save] add the file I/O, and [load]
 * never throws, falling back to the defaults.
 */
object PrefsStore {
    private fun file() = File(AppDir.path(), "settings.tsv")

    /**
     * parses a settings file into [Prefs], one `key\tvalue` per line, rejecting anything malformed
     * or out of range and keeping the default. A legacy `font` line is read through [Prefs.oldFont]
     * and applies only when no `terminalFont` line was read.
     */
    fun parse(text: String): Prefs {
        // Starts from the defaults. Each valid line replaces one field, so when a key repeats the
        // last valid line wins.
        var result = Prefs()
        var legacyFont: TerminalFont? = null
        var sawTerminalFont = false

        // lineSequence splits on `\n`, `\r\n` and `\r`, so files with Windows line endings parse
        // the same.
        for (line in text.lineSequence()) {
            val field = line.split('\t')
            // the folded line lists any number of group names; every other line is a single key and value,
            // and an unrecognised key is skipped.
            if (field[0] == "folded") {
                // A later folded line replaces the set instead of adding to it. A bare `folded`
                // line with no names clears it.
                result = result.copy(folded = field.drop(1).filter(Prefs::foldable).toSet())
                continue
            }
            // A line with no tab, such as the empty line after the final newline, or a value that
            // itself contains a tab, is skipped and leaves that default in place.
            if (field.size != 2) continue
            val (key, value) = field
            when (key) {
                "theme" ->
                    if (AppThemes.all.any { it.id == AppThemes.renamed(value) }) result = result.copy(theme = AppThemes.byId(value))

                "terminalFont" ->
                    TerminalFont.entries.firstOrNull { it.name == value }?.let {
                        // Set only when the name matches a [TerminalFont] entry, so an
                        // unrecognised terminalFont line still lets a legacy font apply.
                        sawTerminalFont = true
                        result = result.copy(terminalFont = it)
                    }

                "font" -> legacyFont = Prefs.oldFont(value)
                "size" -> value.toIntOrNull()?.takeIf { it in Prefs.sizes }?.let { result = result.copy(size = it) }
                "left" -> value.toIntOrNull()?.takeIf { it in Prefs.widths }?.let { result = result.copy(left = it) }
                "right" -> value.toIntOrNull()?.takeIf { it in Prefs.widths }?.let { result = result.copy(right = it) }
                "leftOpen" -> parseBool(value)?.let { result = result.copy(leftOpen = it) }
                "rightOpen" -> parseBool(value)?.let { result = result.copy(rightOpen = it) }
                "cursor" -> value.toIntOrNull()?.takeIf { it in 0..2 }?.let { result = result.copy(cursor = it) }
                "blink" -> parseBool(value)?.let { result = result.copy(blink = it) }
                "window" ->
                    value.split(',').mapNotNull { it.toIntOrNull() }.takeIf { it.size == 4 }
                        ?.let { (x, y, w, h) -> Bounds(x, y, w, h).takeIf(Bounds::valid)?.let { result = result.copy(window = it) } }

                "panel" -> PanelView.entries.firstOrNull { it.name == value }?.let { result = result.copy(panel = it) }
                "welcomed" -> parseBool(value)?.let { result = result.copy(welcomed = it) }
                "bellSound" -> parseBool(value)?.let { result = result.copy(bellSound = it) }
                "notifyBell" -> parseBool(value)?.let { result = result.copy(notifyBell = it) }
                "trialHintSeen" -> parseBool(value)?.let { result = result.copy(trialHintSeen = it) }
                "appFont" -> AppFont.entries.firstOrNull { it.name == value }?.let { result = result.copy(appFont = it) }
                "terminalTheme" ->
                    TerminalPresets.renamed(value).takeIf { it == TerminalPresets.SAME || TerminalPresets.all.any { p -> p.id == it } }
                        ?.let { result = result.copy(terminalTheme = it) }
            }
        }
        // a legacy font applies only when no terminalFont line was read.
        if (!sawTerminalFont) legacyFont?.let { result = result.copy(terminalFont = it) }
        return result
    }

    /**
     * Only "1" and "0" are accepted, matching what [format] writes. Values like "true" yield null,
     * and the caller keeps the default.
     */
    private fun parseBool(value: String): Boolean? = when (value) {
        "1" -> true
        "0" -> false
        else -> null
    }

    /**
     * the file contents for [p], `\t` between key and value and `\n` per line, in the same
     * keys [parse] reads.
     */
    fun format(p: Prefs): String {
        // A null window writes no line, and [parse] then keeps the default. The four numbers are
        // comma-separated because [parse] needs exactly four integers.
        val window = p.window?.let { "window\t${it.x},${it.y},${it.width},${it.height}\n" }.orEmpty()
        // only the collapsible groups are persisted.
        val folded =
            p.folded.filter(Prefs::foldable).takeIf { it.isNotEmpty() }
                ?.let { "folded\t" + it.sorted().joinToString("\t") + "\n" }.orEmpty()
        // Every line ends in `\n`, and no `font` line is ever written, so a saved file drops the
        // legacy key.
        return "theme\t${p.theme.id}\n" +
            "terminalFont\t${p.terminalFont.name}\n" +
            "size\t${p.size}\n" +
            "appFont\t${p.appFont.name}\n" +
            "terminalTheme\t${p.terminalTheme}\n" +
            "cursor\t${p.cursor}\n" +
            "blink\t${if (p.blink) 1 else 0}\n" +
            "left\t${p.left}\n" +
            "right\t${p.right}\n" +
            "leftOpen\t${if (p.leftOpen) 1 else 0}\n" +
            "rightOpen\t${if (p.rightOpen) 1 else 0}\n" +
            "welcomed\t${if (p.welcomed) 1 else 0}\n" +
            "bellSound\t${if (p.bellSound) 1 else 0}\n" +
            "notifyBell\t${if (p.notifyBell) 1 else 0}\n" +
            "trialHintSeen\t${if (p.trialHintSeen) 1 else 0}\n" +
            "panel\t${p.panel.name}\n" +
            window +
            folded
    }

    /** the saved [Prefs], or the [Prefs] defaults when the file is missing or unreadable. */
    fun load(): Prefs = runCatching { parse(file().readText()) }.getOrDefault(Prefs())

    /** persists [prefs]. */
    fun save(prefs: Prefs) {
        writeWhole(file(), format(prefs))
    }
}
