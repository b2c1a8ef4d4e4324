package com.lorrotor.hopshell.desktop

object Reviewer {

    /** The Keychain account a provider's key lives under. */
    fun keyAccount(p: ApiProvider): String =
        Keychain.account(p.id, p.format.name, p.baseUrl)

    /** The connected provider: the user's pick when it still exists, else Claude. */
    fun active(ai: AiPrefs): ApiProvider =
        ai.providers.firstOrNull { it.id == ai.activeId } ?: ApiProviders.CLAUDE

    /**
     * Run one ask on the requested path. For [AiMode.AUTO] the host CLI answers
     * first; only an error where nothing was asked falls through to the
     * connected provider, and only when a key for it is stored.
     */
    fun ask(
        host: Host, prompt: String, mode: AiMode, ai: AiPrefs,
        keys: Keychain, kind: AiAsk.Kind = AiAsk.Kind.REVIEW, cwd: String? = null,
    ): AiAsk.Reply = when (AiMode.effective(mode)) {
        AiMode.BINKLINE -> ProNow.ask(kind, prompt, cwd)
        AiMode.HOST, AiMode.CODEX -> hostAsk(host, prompt, mode, kind, cwd)
        AiMode.API -> apiAsk(prompt, ai, keys, kind, cwd)
        AiMode.AUTO -> {
            // AUTO always tries the host claude CLI, never codex.
            val r = hostAsk(host, prompt, AiMode.HOST, kind, cwd)
            // Fall back only when the host error says nothing was asked and a key exists, so a
            // prompt the host already saw is never sent twice, and a missing key surfaces the
            // host's error rather than a "No API key" one.
            if (r is AiAsk.Reply.Error && r.nothingAsked &&
                keys.read(keyAccount(active(ai))) != null
            ) {
                apiAsk(prompt, ai, keys, kind, cwd)
            } else r
        }
    }

    private fun hostAsk(
        host: Host, prompt: String, cli: AiMode, kind: AiAsk.Kind, cwd: String?,
    ): AiAsk.Reply {
        // The same mark goes into both the command and its stdin, tying the input to this one
        // command.
        val mark = TmuxProtocol.newMark()
        // A failure while building the command becomes an error reply, so nothing is run on the
        // host.
        val cmd = runCatching { AiAsk.remoteCommand(kind, prompt, cwd, cli, mark) }.getOrElse {
            return AiAsk.Reply.Error(it.message ?: "Text is too long", mode = cli)
        }
        // The prompt travels on stdin; the round-trip is capped at 120 seconds.
        val r = host.exec(cmd, timeoutSeconds = 120, input = AiAsk.remoteInput(kind, prompt, cli, mark, cwd))
        return AiAsk.classify(r.exit, r.stdout, r.stderr, host.title, cli)
    }

    private fun apiAsk(
        prompt: String, ai: AiPrefs, keys: Keychain, kind: AiAsk.Kind, cwd: String?,
    ): AiAsk.Reply {
        val p = active(ai)
        // Without a stored key no API call is made.
        val key = keys.read(keyAccount(p))
            ?: return AiAsk.Reply.Error("No API key for ${p.name}. Add one in Settings → AI.", mode = AiMode.API)
        return AiApi.ask(p, key, ai.maxTokens, kind, prompt, null, cwd)
    }

    /** The "via …" label for the path that answered. */
    fun via(mode: AiMode?, host: Host, ai: AiPrefs): String = when (mode) {
        AiMode.BINKLINE -> "Binkline AI"
        AiMode.HOST -> "host claude on ${host.title}"
        AiMode.CODEX -> "host codex on ${host.title}"
        AiMode.API -> active(ai).label
        else -> ""
    }
}
