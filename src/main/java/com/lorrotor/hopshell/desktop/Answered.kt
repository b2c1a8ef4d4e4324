/*
 * Sends an allow-or-deny answer to the inbox and reports false whenever sending throws.
 */
package com.lorrotor.hopshell.desktop

internal suspend fun answered(waiting: Waiting, allow: Boolean): Boolean =
    runCatching { Inbox.answer(waiting, allow) }.getOrDefault(false)
