package com.lorrotor.hopshell.desktop

object HistorySearch {
  /**
   * Matches CSI sequences, OSC strings ended by BEL or ESC backslash, and short two-part escapes.
   */
  private val ansi = Regex("""\u001B(?:\[[0-?]*[ -/]*[@-~]|\][^\u0007\u001B]*(?:\u0007|\u001B\\)|[ -/]*[@-~])""")

  /** Case-insensitive line matches in [text] with ANSI escapes stripped, keeping the last 500. */
  fun matches(text: String, query: String): List<String> {
    if (query.isBlank()) return emptyList()
    return ansi.replace(text, "")
      .lineSequence()
      .filter { it.contains(query, ignoreCase = true) }
      .toList()
      .takeLast(500)
  }
}
