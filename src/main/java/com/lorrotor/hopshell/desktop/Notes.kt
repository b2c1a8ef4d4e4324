package com.lorrotor.hopshell.desktop

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-workspace notes. One file per host and checkout, under
 * notes/<sha256 hex of hostId NUL workspace>.txt, so the same path on different
 * hosts never collides and the raw paths never appear on disk.
 */
object Notes {
    /** Unsaved drafts as (hostId, workspace, text), keyed by file name; flushed by saveDrafts. */
    val drafts = ConcurrentHashMap<String, Triple<String, String, String>>()

    fun fileName(hostId: String, workspace: String): String {
        // The NUL separator keeps field boundaries distinct, so host "ab" with workspace "c"
        // hashes differently from "a" with "bc".
        val digest = MessageDigest.getInstance("SHA-256").digest("$hostId\u0000$workspace".toByteArray(Charsets.UTF_8))
        // SHA-256 yields 32 bytes, giving 64 lowercase hex characters plus ".txt".
        return digest.joinToString("") { "%02x".format(it) } + ".txt"
    }

    fun file(hostId: String, workspace: String): File =
        File(File(AppDir.path(), "notes"), fileName(hostId, workspace))

    /**
     * A missing or unreadable file loads as an empty string.
     */
    fun load(hostId: String, workspace: String): String =
        runCatching { file(hostId, workspace).takeIf { it.isFile }?.readText() }.getOrNull() ?: ""

    fun save(hostId: String, workspace: String, text: String) {
        writeWhole(file(hostId, workspace), text)
    }

    /** Writes every pending draft; a draft that fails to save stays pending. */
    fun saveDrafts() {
        // Iterating over a copy allows entries to be removed during the loop.
        drafts.values.toList().forEach { (h, w, t) ->
            runCatching {
                save(h, w, t)
                // Removal runs only after save returns, so a throwing save leaves the draft
                // pending; a newer draft stored meanwhile stays pending too.
                drafts.remove(fileName(h, w), Triple(h, w, t))
            }
        }
    }
}
