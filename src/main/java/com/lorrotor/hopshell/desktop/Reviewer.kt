package com.lorrotor.hopshell.desktop

object Reviewer {

    /** The Keychain account a provider's key lives under. */
    fun keyAccount(p: com.lorrotor.hopshell.desktop.ApiProvider): String =
        Keychain.account(p.id, p.format.name, p.baseUrl)

    /** The connected provider: the user's pick when it still exists, else Claude. */
    fun active(ai: com.lorrotor.hopshell.desktop.AiPrefs): com.lorrotor.hopshell.desktop.ApiProvider =
        ai.providers.firstOrNull { it.id == ai.activeId } ?: com.lorrotor.hopshell.desktop.ApiProviders.CLAUDE

    /**
     * Run one ask on the requested path. For [AiMode.AUTO] the host CLI answers
     * first; only an error where nothing was asked falls through to the
     * connected provider, and only when a key for it is stored.
     */
    fun ask(
        host: com.lorrotor.hopshell.desktop.Host, prompt: String, mode: com.lorrotor.hopshell.desktop.AiMode, ai: com.lorrotor.hopshell.desktop.AiPrefs,
        keys: Keychain, kind: com.lorrotor.hopshell.desktop.AiAsk.Kind = com.lorrotor.hopshell.desktop.AiAsk.Kind.REVIEW, cwd: String? = null,
    ): com.lorrotor.hopshell.desktop.AiAsk.Reply = when (com.lorrotor.hopshell.desktop.AiMode.effective(mode)) {
        com.lorrotor.hopshell.desktop.AiMode.BINKLINE -> ProNow.ask(kind, prompt, cwd)
        com.lorrotor.hopshell.desktop.AiMode.HOST, com.lorrotor.hopshell.desktop.AiMode.CODEX -> hostAsk(host, prompt, mode, kind, cwd)
        com.lorrotor.hopshell.desktop.AiMode.API -> apiAsk(prompt, ai, keys, kind, cwd)
        com.lorrotor.hopshell.desktop.AiMode.AUTO -> {
            // AUTO always tries the host claude CLI, never codex.
            val r = hostAsk(host, prompt, com.lorrotor.hopshell.desktop.AiMode.HOST, kind, cwd)
            // Fall back only when the host error says nothing was asked and a key exists, so a
            // prompt the host already saw is never sent twice, and a missing key surfaces the
            // host's error rather than a "No API key" one.
            if (r is com.lorrotor.hopshell.desktop.AiAsk.Reply.Error && r.nothingAsked &&
                keys.read(keyAccount(active(ai))) != null
            ) {
                apiAsk(prompt, ai, keys, kind, cwd)
            } else r
        }
    }

    private fun hostAsk(
        host: com.lorrotor.hopshell.desktop.Host, prompt: String, cli: com.lorrotor.hopshell.desktop.AiMode, kind: com.lorrotor.hopshell.desktop.AiAsk.Kind, cwd: String?,
    ): com.lorrotor.hopshell.desktop.AiAsk.Reply {
        // The same mark goes into both the command and its stdin, tying the input to this one
        // command.
        val mark = TmuxProtocol.newMark()
        // A failure while building the command becomes an error reply, so nothing is run on the
        // host.
        val cmd = runCatching { com.lorrotor.hopshell.desktop.AiAsk.remoteCommand(kind, prompt, cwd, cli, mark) }.getOrElse {
            return com.lorrotor.hopshell.desktop.AiAsk.Reply.Error(it.message ?: "Text is too long", mode = cli)
        }
        // The prompt travels on stdin; the round-trip is capped at 120 seconds.
        val r = host.exec(cmd, timeoutSeconds = 120, input = AiAsk.remoteInput(kind, prompt, cli, mark, cwd))
        return com.lorrotor.hopshell.desktop.AiAsk.classify(r.exit, r.stdout, r.stderr, host.title, cli)
    }

    private fun apiAsk(
        prompt: String, ai: com.lorrotor.hopshell.desktop.AiPrefs, keys: Keychain, kind: com.lorrotor.hopshell.desktop.AiAsk.Kind, cwd: String?,
    ): com.lorrotor.hopshell.desktop.AiAsk.Reply {
        val p = active(ai)
        // Without a stored key no API call is made.
        val key = keys.read(keyAccount(p))
            ?: return com.lorrotor.hopshell.desktop.AiAsk.Reply.Error("No API key for ${p.name}. Add one in Settings → AI.", mode = com.lorrotor.hopshell.desktop.AiMode.API)
        return com.lorrotor.hopshell.desktop.AiApi.ask(p, key, ai.maxTokens, kind, prompt, null, cwd)
    }

    /** The "via …" label for the path that answered. */
    fun via(mode: com.lorrotor.hopshell.desktop.AiMode?, host: com.lorrotor.hopshell.desktop.Host, ai: com.lorrotor.hopshell.desktop.AiPrefs): String = when (mode) {
        com.lorrotor.hopshell.desktop.AiMode.BINKLINE -> "Binkline AI"
        com.lorrotor.hopshell.desktop.AiMode.HOST -> "host claude on ${host.title}"
        com.lorrotor.hopshell.desktop.AiMode.CODEX -> "host codex on ${host.title}"
        com.lorrotor.hopshell.desktop.AiMode.API -> active(ai).label
        else -> ""
    }
}
