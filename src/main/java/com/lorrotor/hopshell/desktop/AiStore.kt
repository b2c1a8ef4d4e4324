package com.lorrotor.hopshell.desktop

import java.io.File

/** The AI setup, in `ai.tsv` in the app directory: mode, active id and token limit each on their own line, then one
 * provider per line. */
object AiStore {
  private fun file(): File = File(AppDir.path(), "ai.tsv")

  /** Parses the file text. An unknown mode keeps the one before it, a missing or out-of-range token limit keeps the
   * default, and an active id that no provider has falls back to "anthropic". */
  fun parse(text: String): AiPrefs {
    var mode = AiMode.AUTO
    var active = ApiProviders.CLAUDE_ID
    var tokens = 1024
    val providers = ArrayList<String>()

    for (line in text.lineSequence()) {
      // Limit 2 keeps any further tabs inside the value, so a provider line reaches decode whole.
      val f = line.split('\t', limit = 2)

      // Lines without a tab, such as the empty one after format's final newline, are skipped.
      if (f.size != 2) continue

      when (f[0]) {
        "mode" -> mode = AiMode.entries.firstOrNull { it.name == f[1] } ?: mode
        "active" -> active = f[1]
        "provider" -> providers += f[1]
        "maxTokens" -> f[1].toIntOrNull()?.takeIf { it in AiApi.MAX_TOKENS_RANGE }?.let { tokens = it }
      }
    }

    val list = ApiProviders.decode(providers.joinToString("\n"), null)

    // The active id is checked against the decoded providers, not the raw provider lines.
    return AiPrefs(mode, active.takeIf { id -> list.any { it.id == id } } ?: ApiProviders.CLAUDE_ID, tokens, list)
  }

  /** Writes the setup in the same shape [parse] reads. */
  fun format(p: AiPrefs): String =
    "mode\t${p.mode.name}\nactive\t${p.activeId}\nmaxTokens\t${p.maxTokens}\n${
      ApiProviders.encode(p.providers).lineSequence().joinToString("") { "provider\t$it\n" }
    }"

  /**
   * A missing or unreadable file, or any parse error, gives the defaults.
   */
  fun load(): AiPrefs =
    runCatching { parse(file().readText()) }.getOrDefault(AiPrefs())

  fun save(prefs: AiPrefs) {
    writeWhole(file(), format(prefs))
  }
}
