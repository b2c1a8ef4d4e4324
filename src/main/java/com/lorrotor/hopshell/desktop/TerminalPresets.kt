/*
 * Keeps a fixed, ordered list of terminal colour presets and resolves a stored choice to one of
 * them. Each preset is built from hex strings, and its ANSI colours come from a single
 * space-separated string. The `of` function tries an exact preset id, then the app theme's id,
 * then the first preset. Because no preset has the id "same", passing `SAME` to `of` falls through
 * to the app-theme match.
 */
package com.lorrotor.hopshell.desktop

object TerminalPresets {
    /** Sentinel choice — treated as "follow the app theme". */
    const val SAME = "same"

    // Maps the old preset id "Hopshell" to "Binkline".
    fun renamed(id: String) = if (id == "Hopshell") "Binkline" else id

    /**
     * The ansi string must list colours in ANSI index order, 0 to 15, because
     * `TerminalSettings.palette` looks them up by position.
     */
    private fun makePreset(id: String, bg: String, fg: String, cursor: String, ansi: String): TerminalPreset {
        // Splitting on a single space turns "#000000 #ff6b6b" into two entries. A doubled space
        // would add an empty entry and shift every later index.
        return TerminalPreset(id, bg, fg, cursor, ansi.split(' '))
    }

    /**
     * Order matters here. The first entry, Binkline, is the final fallback in `of`. Ids should
     * stay unique, because `firstOrNull` and the palette cache keyed by id both see only one
     * preset per id.
     */
    val all: List<TerminalPreset> = listOf(
        makePreset("Binkline", "#000000", "#e8eae6", "#4ade80",
            "#000000 #ff6b6b #4ade80 #fbbf24 #60a5fa #c084fc #2dd4bf #cccccc #555555 #ff8a8a #86efac #fde68a #93c5fd #d8b4fe #5eead4 #ffffff"),
        makePreset("Classic", "#000000", "#ffffff", "#ffffff",
            "#000000 #cc3333 #33cc66 #cccc33 #3366cc #cc33cc #33cccc #cccccc #555555 #ff5555 #55ff55 #ffff55 #5599ff #ff55ff #55ffff #ffffff"),
        makePreset("Midnight", "#080d20", "#dce8ff", "#51d9ff",
            "#111b3c #ff668c #40dff0 #668cff #398cff #c17cff #44dcff #d7e4ff #384a83 #ff83ad #67efff #b0c1ff #70adff #d89bff #7af0ff #f5f8ff"),
        makePreset("Paper", "#f5eedc", "#342d24", "#8b4a2f",
            "#554c3f #9c392e #596b35 #9a6a1f #456b78 #76516f #34716b #a59a83 #817764 #b54a36 #748444 #b38437 #5d8290 #94718a #558c82 #e9dfc8"),
        makePreset("Forest", "#142219", "#f0e7ce", "#d9b65c",
            "#26382b #b95e4f #7eaa68 #c0a349 #769a76 #ad8b91 #548d81 #c3c5a8 #5b715e #d17b68 #9bc184 #dbc16b #91b18b #c4a6a5 #73a99b #f5efd9"),
        makePreset("Ocean", "#071c35", "#e3f5ff", "#56e1de",
            "#123552 #ef786f #4bc9ad #e7bd64 #45a9e8 #9e88e5 #49d7dc #b6d8ea #416c87 #ff988b #70e2c1 #f3d17c #70c5ff #b6a5ff #83eee8 #f1fbff"),
        makePreset("Aubergine", "#241329", "#f3e5f2", "#e4a2d9",
            "#38203c #c77b91 #b98ba8 #c295ad #8f8eb5 #bd7dab #b47da8 #d3bfd2 #72557c #de91a6 #d2a2bd #dcacc4 #aaa7cf #d69bc6 #c48bab #f8eef7"),
        makePreset("Amber", "#231707", "#ffe8ae", "#ffc34c",
            "#39280e #c85b32 #b98327 #d69a25 #9b8254 #9a6845 #73804c #d9bb72 #7a5b31 #e4773f #d19d36 #e8b34a #b19a68 #b47a50 #92975a #fff1c9"),
        makePreset("Slate", "#252a30", "#d8dcdf", "#90b5b0",
            "#343a40 #a36f72 #778b78 #a29472 #718697 #92849b #70928c #b7bbbd #697078 #bd8588 #8a9d89 #b5a27d #8499aa #a293a9 #83a39d #e8e9e8"),
        makePreset("Rose", "#34151c", "#f7e5df", "#f1a1a9",
            "#4b2028 #cf6574 #789276 #b88b68 #8f819c #be6b88 #71978a #d1b3ad #82535a #e4818b #92a78a #d0a078 #a096ae #dc839c #8bb0a0 #fff0e8"),
        makePreset("Ice", "#e8f4f8", "#172f42", "#1683a1",
            "#244251 #b43e54 #2d7884 #547f9d #2878ad #7560a2 #168c9b #7393a3 #506d7a #cb5265 #4895a3 #82a7bd #3892c8 #9079bc #26a6ae #f5fcff"),
    )

    /** The preset named [choice], else the one matching the app theme's id, else the first. */
    fun of(choice: String, app: AppTheme): TerminalPreset =
        all.firstOrNull { it.id == choice }
            ?: all.firstOrNull { it.id == app.id }
            ?: all.first()
}
