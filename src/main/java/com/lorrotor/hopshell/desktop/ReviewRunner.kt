package com.lorrotor.hopshell.desktop

/**
 * Runs one ask on the given path and turns any failure into an error reply.
 * This is the slow leg (host round-trip or API call), so call it off the UI thread.
 */
fun runReview(req: ReviewRequest, prompt: String, mode: AiMode, ai: AiPrefs, keys: Keychain): AiAsk.Reply =
    runCatching { Reviewer.ask(req.host, prompt, mode, ai, keys, req.kind) }
        .getOrElse { AiAsk.Reply.Error(it.message ?: "Review failed", mode = mode) }
