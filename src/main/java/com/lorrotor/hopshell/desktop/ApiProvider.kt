package com.lorrotor.hopshell.desktop

import java.net.URI

/**
 * A hosted model endpoint: its id, display name, request format, base URL and model.
 */
data class ApiProvider(
    val id: String,
    val name: String,
    val format: ApiFormat,
    val baseUrl: String,
    val model: String,
) {
  /**
   * Preset status follows the id alone, so an edited provider with id "openai" still counts as a
   * preset.
   */
  val preset: Boolean
    get() = id == ApiProviders.CLAUDE_ID || id == ApiProviders.OPENAI_ID

  /** The host of [baseUrl], or the whole URL when it has none or does not parse. */
  val host: String
    get() = runCatching { URI(baseUrl).host }.getOrNull() ?: baseUrl

  /** Name and model, the one line a provider is shown by. */
  val label: String
    get() = "$name · $model"
}
