/*
 * Builds the fixed list of built-in themes from compact palette strings and resolves a stored
 * theme id to one of them. Lookup first maps legacy ids through renamed and then matches all by
 * exact id. Because all is created when the object initialises, one malformed palette makes the
 * whole object fail to load.
 */
package com.lorrotor.hopshell.desktop

/**
 * Built-in themes. Each palette string is `bg s1 s2 line fg muted accent onAccent ok err`;
 * Binkline is the default.
 */
object AppThemes {
    const val DEFAULT = "Binkline"

    private fun t(id: String, v: String, light: Boolean = false): AppTheme {
        // Splits on single spaces, so the palette needs exactly ten colours separated by one space
        // each. Fewer colours throws IndexOutOfBoundsException, and any extra colours are ignored.
        val r = v.split(' ')
        return AppTheme(id, r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], light)
    }

    val all: List<AppTheme> = listOf(
        t("Binkline",   "#000000 #0E0F0E #161816 #262A26 #E8EAE6 #9AA39B #4ADE80 #04170B #4ADE80 #FF6B6B"),
        t("Classic",    "#000000 #0D0D0D #171717 #2A2A2A #FFFFFF #A0A0A0 #FFFFFF #000000 #55FF55 #FF5555"),
        t("Midnight",   "#080D20 #0F1630 #16203F #243055 #DCE8FF #93A3C8 #51D9FF #03202A #40DFF0 #FF668C"),
        t("Paper",      "#F5EEDC #FBF6EA #EFE6D0 #DDD1B6 #342D24 #6E6455 #8B4A2F #FFF7EA #596B35 #9C392E", light = true),
        t("Forest",     "#142219 #1A2B20 #213428 #2F4535 #F0E7CE #A9B39C #D9B65C #231A04 #7EAA68 #D17B68"),
        t("Ocean",      "#071C35 #0D2642 #12304F #1E4063 #E3F5FF #8FB0C8 #56E1DE #032423 #4BC9AD #EF786F"),
        t("Aubergine",  "#241329 #2E1A34 #382140 #4A2E52 #F3E5F2 #BBA3BA #E4A2D9 #2A0F25 #B98BA8 #DE91A6"),
        t("Amber",      "#231707 #2C1E0B #36260F #4A3517 #FFE8AE #C6AE79 #FFC34C #2A1A00 #D19D36 #E4773F"),
        t("Slate",      "#252A30 #2C3238 #343B42 #444C54 #D8DCDF #9DA5AB #90B5B0 #10201E #8A9D89 #BD8588"),
        t("Rose",       "#34151C #3E1B23 #4A222B #5E2F39 #F7E5DF #C7A6A2 #F1A1A9 #3A0D14 #92A78A #E4818B"),
        t("Ice",        "#E8F4F8 #F5FBFD #DCEBF1 #C4DAE3 #172F42 #4F6A7C #137893 #FFFFFF #2D7884 #B43E54", light = true),
    )

    /** Maps older theme IDs to their current names. */
    fun renamed(id: String?): String? = when (id) {
        "Hopshell", "Dark", "Latch" -> "Binkline"
        "Light" -> "Paper"
        else -> id
    }

    fun byId(id: String?): AppTheme {
        // Matching is case-sensitive, and unknown ids fall back to the first entry, Binkline. For
        // example, "Light" becomes "Paper", while null or "paper" returns Binkline.
        val r = renamed(id); return all.firstOrNull { it.id == r } ?: all.first()
    }
}
