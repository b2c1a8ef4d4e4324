/*
 * Checks and installs a hook on a remote host by running shell scripts through Host.exec, moving
 * file contents as base64. read reports whether a home-relative file is a link, missing or
 * present. state compares the settings merged by HookInstall.merge and the installed script bytes.
 * install writes the script first, then swaps settings.json through a staging directory, but only
 * if the file still matches what was read, retrying up to three times. Exceptions from either
 * public function come back as an Unreadable state carrying the error message.
 */
package com.lorrotor.hopshell.desktop

import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID

import kotlinx.serialization.json.JsonObject

object RemoteHookInstall {
    /**
     * Size cap, in bytes, for every file read from or written to the host.
     */
    private const val LIMIT = 256 * 1024
    /**
     * When set, runs after both staged files are verified and just before the compare-and-replace
     * script.
     */
    internal var beforeReplace: (() -> Unit)? = null
    /**
     * Prefixed to scripts so they exit 1 with a stderr message when a needed command is missing,
     * which run then raises as the error.
     */
    private val tools = "for t in base64 head wc tr mkdir mktemp chmod mv cmp ln rm rmdir; do command -v \"\$t\" >/dev/null 2>&1 || { echo \"Binkline: \$t is not available on this host\" >&2; exit 1; }; done\n"

    private fun encoded(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    private fun run(host: Host, script: String, input: ByteArray? = null): String =
        TmuxProtocol.shellNeutral(script).let {
            val result = host.exec(it, 10L, input)
            if (result.exit != 0) {
                // A nonzero exit becomes an error whose message is stderr with line breaks turned
                // into spaces and cut to 200 characters, or a generic message when stderr is
                // empty.
                error(result.stderr.trim().replace(Regex("[\r\n]+"), " ").take(200).ifEmpty { "Command failed on ${host.title} (exit ${result.exit})" })
            }
            result.stdout
        }

    /**
     * Returns null for a missing file, and empty bytes for a link unless it is settings.json,
     * which fails instead.
     */
    private fun read(host: Host, path: String, settings: Boolean): ByteArray? {
        val stdout = run(host, tools + """
            p="${'$'}HOME/$path"
            if [ -L "${'$'}p" ]; then printf 'binkline-link\n'; exit 0; fi
            if [ ! -e "${'$'}p" ]; then printf 'binkline-missing\n'; exit 0; fi
            [ -f "${'$'}p" ] && [ -r "${'$'}p" ] || { echo 'Cannot read $path' >&2; exit 1; }
            n=${'$'}(wc -c < "${'$'}p") || exit 1
            [ "${'$'}n" -le $LIMIT ] || { echo '$path exceeds 256 KiB' >&2; exit 1; }
            printf 'binkline-present\n'
            head -c ${LIMIT + 1} "${'$'}p" | base64
        """.trimIndent())
        // The first stdout line is a marker; the rest is base64, which the MIME decoder accepts
        // despite its line breaks. head reads one byte past LIMIT, so a file that grew after wc is
        // still caught by the require below.
        return when (stdout.substringBefore('\n')) {
            "binkline-missing" -> null
            "binkline-link" -> if (settings) error("settings.json is a link on ${host.title}; install the hook by hand.") else ByteArray(0)
            "binkline-present" -> Base64.getMimeDecoder().decode(stdout.substringAfter('\n', "")).also {
                require(it.size <= LIMIT) { "$path exceeds 256 KiB" }
            }
            else -> error("Unexpected response from ${host.title}")
        }
    }

    /**
     * The decoder reports malformed UTF-8 by throwing, and the public callers turn that into
     * Unreadable.
     */
    private fun text(bytes: ByteArray?): String? = bytes?.let {
        Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(it)).toString()
    }

    /**
     * Old entries mean Outdated, settings the merge would change mean Missing, and otherwise the
     * script bytes decide.
     */
    private fun state(host: Host, settings: ByteArray?): HookInstall.State {
        val (root, merged) = HookInstall.merge(text(settings))
        if (HookInstall.hasOldEntries(root)) return HookInstall.Outdated
        if (root != merged) return HookInstall.Missing
        // A linked script reads as empty bytes and is compared as such.
        val script = read(host, ".local/bin/binkline-claude.sh", false)
        return when {
            script != null && script.contentEquals(HookInstall.script) -> HookInstall.Installed
            else -> HookInstall.Outdated
        }
    }

    fun state(host: Host): HookInstall.State = try {
        state(host, read(host, ".claude/settings.json", true))
    } catch (error: Exception) {
        HookInstall.Unreadable(error.message ?: "Could not check Claude hook on ${host.title}")
    }

    private fun mergedBytes(merged: JsonObject): ByteArray {
        val bytes = (HookInstall.json.encodeToString(JsonObject.serializer(), merged) + "\n").toByteArray()
        require(bytes.size <= LIMIT) { "Merged settings.json exceeds 256 KiB; install the hook by hand." }
        return bytes
    }

    fun install(host: Host): HookInstall.State {
        try {
            val before = read(host, ".claude/settings.json", true)
            // Fails early if the merged settings would be too large.
            val (initialRoot, initialMerged) = HookInstall.merge(text(before))
            // Only checks the size when the merge would add something.
            if (initialRoot != initialMerged) mergedBytes(initialMerged)
            if (state(host, before) == HookInstall.Installed) return HookInstall.Installed
            val script = encoded(HookInstall.script)
            // The script goes to a temp file in the same directory and is then moved into place,
            // while the trap removes the temp file on any exit.
            run(host, tools + """
                set -e
                d="${'$'}HOME/.local/bin"; mkdir -p "${'$'}d"
                t=${'$'}(mktemp "${'$'}d/.binkline-claude-XXXXXXXX")
                trap 'rm -f "${'$'}t"' EXIT HUP INT TERM
                printf %s $script | base64 -d > "${'$'}t"
                chmod 700 "${'$'}t"; mv -f "${'$'}t" "${'$'}d/binkline-claude.sh"
            """.trimIndent())

            // Replaces settings.json only if it still matches what was read; retries when it changed meanwhile.
            var original = before
            // Each attempt merges against the latest settings read, so another writer's changes
            // are kept.
            repeat(3) {
                val merged = HookInstall.merge(text(original))
                // If nothing is left to merge, settings.json already has the hook and is left as
                // it is.
                if (merged.first == merged.second) return state(host)
                val bytes = mergedBytes(merged.second)
                // The random token gives each attempt its own staging directory, and mkdir without
                // -p fails rather than reuse one.
                val token = UUID.randomUUID().toString()
                val dir = "${'$'}HOME/.claude/.binkline-stage-$token"
                val cleanup = "d=\"$dir\"; rm -f \"\$d/new\" \"\$d/old\"; rmdir \"\$d\" 2>/dev/null || :"
                // Cleanup runs on failure only after this attempt created the directory.
                var created = false
                val stdout = try {
                    run(host, tools + "umask 077; mkdir -p \"\$HOME/.claude\"; mkdir \"$dir\"")
                    created = true
                    stage(host, dir, "new", bytes)
                    // The staged copy of the original lets the shell compare it with the current
                    // file by cmp.
                    stage(host, dir, "old", original ?: ByteArray(0))
                    beforeReplace?.invoke()
                    // The move happens only when settings.json is still absent (if it was missing)
                    // or byte-equal to the staged copy. The old copy is hard-linked as a backup
                    // unless a backup already exists, so removing the staged files leaves the
                    // backup in place.
                    run(host, tools + """
                        set -e
                        d="${'$'}HOME/.claude"; p="${'$'}d/settings.json"
                        a="$dir/new"; b="$dir/old"
                        if [ -L "${'$'}p" ]; then printf 'binkline-link\n'; exit 0; fi
                        if ${if (original == null) """[ ! -e "${'$'}p" ]""" else """[ -f "${'$'}p" ] && cmp -s "${'$'}b" "${'$'}p""""}; then
                            ${if (original == null) ":" else """ln "${'$'}b" "${'$'}d/settings.json.binkline-backup" 2>/dev/null || [ -e "${'$'}d/settings.json.binkline-backup" ]"""}
                            mv -f "${'$'}a" "${'$'}p"; printf 'binkline-written\n'
                        else printf 'binkline-changed\n'; fi
                    """.trimIndent()).trim()
                } catch (error: Throwable) {
                    if (created) runCatching { run(host, cleanup) }
                    throw error
                }
                // Cleanup failures are ignored here, because the result is already decided.
                runCatching { run(host, cleanup) }
                when (stdout) {
                    "binkline-written" -> return state(host)
                    "binkline-link" -> error("settings.json is a link on ${host.title}; install the hook by hand.")
                    "binkline-changed" -> {
                        // Another writer changed the file, so it is read again and the merge is
                        // redone.
                        original = read(host, ".claude/settings.json", true)
                        return@repeat
                    }
                    else -> error("Unexpected response from ${host.title}")
                }
            }
            // Reached after three attempts all found the file changed.
            error("settings.json kept changing; nothing was replaced. Try again.")
        } catch (error: Exception) {
            return HookInstall.Unreadable(error.message ?: "Could not install Claude hook on ${host.title}")
        }
    }

    // Uploads the bytes into the staging directory and verifies them by reading them back.
    private fun stage(host: Host, dir: String, name: String, bytes: ByteArray) {
        // The bytes go through stdin and are written with umask 077, then read back as base64.
        val stdout = run(host, "umask 077; cat > \"$dir/$name\" && base64 < \"$dir/$name\"", input = bytes)
        check(Base64.getMimeDecoder().decode(stdout.trim()).contentEquals(bytes)) {
            "The upload to ${host.title} arrived changed; nothing was replaced."
        }
    }
}
