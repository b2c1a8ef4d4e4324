package com.lorrotor.hopshell.desktop

/** Appearance and layout preferences. */
data class Prefs(
    val theme: AppTheme = AppThemes.byId(AppThemes.DEFAULT),
    val terminalFont: TerminalFont = TerminalFont.GEIST_MONO,
    val size: Int = 13,
    val appFont: AppFont = AppFont.GEIST,
    val terminalTheme: String = TerminalPresets.SAME,
    val cursor: Int = 0,
    val blink: Boolean = false,
    val left: Int = 240,
    val right: Int = 300,
    val leftOpen: Boolean = true,
    val rightOpen: Boolean = true,
    val window: Bounds? = null,
    val folded: Set<String> = emptySet(),
    val welcomed: Boolean = false,
    /** Play a sound on the bell. */
    val bellSound: Boolean = true,
    val notifyBell: Boolean = false,
    val trialHintSeen: Boolean = false,
    val panel: PanelView = PanelView.FILES,
) {
    /**
     * Recomputed on every read from terminalTheme and the app theme, so it follows a theme change
     * without being stored.
     */
    val terminal: TerminalPreset get() = TerminalPresets.of(terminalTheme, theme)

    /** The appearance fields, with the theme given by its id. */
    fun appearance() = listOf(theme.id, terminalFont, size, appFont, terminalTheme, cursor, blink)
    /**
     * Copies only the seven fields listed in appearance(); layout, window, folds and flags keep
     * this instance's values.
     */
    fun withAppearance(o: Prefs) = copy(
        theme = o.theme, terminalFont = o.terminalFont, size = o.size, appFont = o.appFont,
        terminalTheme = o.terminalTheme, cursor = o.cursor, blink = o.blink,
    )

    companion object {
        // Both ends inclusive, so 9 and 28 are in range; the default size 13 falls inside.
        val sizes = 9..28
        // Inclusive 180 to 480; the defaults left 240 and right 300 both fall inside.
        val widths = 180..480

        /**
         * Whether a label may be stored as folded: not blank, at most 80 characters, and free of
         * tabs and line breaks.
         */
        fun foldable(label: String): Boolean =
            label.isNotBlank() && label.length <= 80 &&
                label.none { it == '\t' || it == '\n' || it == '\r' }

        /** Maps an older font name onto a [TerminalFont], or null if it is not known. */
        fun oldFont(name: String): TerminalFont? = when (name) {
            "Monaco", "SF Mono", "Menlo", "Courier New" -> TerminalFont.SYSTEM
            "JetBrains Mono" -> TerminalFont.JETBRAINS
            "Fira Code" -> TerminalFont.FIRA
            else -> null
        }
    }
}
