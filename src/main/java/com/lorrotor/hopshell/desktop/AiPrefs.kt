package com.lorrotor.hopshell.desktop

/** The saved AI setup: the mode, the active provider, the token limit, and the provider list. */
data class AiPrefs(
    val mode: AiMode = AiMode.AUTO,
    val activeId: String = ApiProviders.CLAUDE_ID,
    val maxTokens: Int = 1024,
    val providers: List<ApiProvider> = ApiProviders.PRESETS,
)
