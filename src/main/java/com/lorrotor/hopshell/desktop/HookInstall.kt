/*
 * Installs a Claude Code hook by writing a bundled shell script under the home directory and
 * merging its commands into the Claude settings JSON. `settings` reads the settings file,
 * following a symlink to its target, and `merge` produces the parsed root and the merged root.
 * `state` classifies the install by comparing those two roots and checking the script bytes.
 * `install` writes the script and then replaces settings only if the file's text is unchanged
 * since it was read, retrying up to three times. Both `state` and `install` return failures as
 * `Unreadable` with the exception message rather than throwing them.
 */
package com.lorrotor.hopshell.desktop

import java.io.File
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Claude Code hook install: copies the hook script into `~/.local/bin`
 *  and registers the binkline entries in `~/.claude/settings.json`, preserving
 *  every other setting. JSON parse failures abort before anything is written. */
object HookInstall {
    /** Exact bundled bytes — used both to write the script and to verify it on disk. */
    internal val script: ByteArray by lazy {
        // The `!!` throws on first access if the resource is absent, and `state` and `install`
        // turn that into `Unreadable`.
        HookInstall::class.java.getResourceAsStream("/binkline-claude.sh")!!
            .use { it.readBytes() }
    }

    /**
     * Maps each Claude hook event to the argument the script receives. Insertion order fixes the
     * order in which missing events are added.
     */
    private val events = linkedMapOf(
        "PermissionRequest" to "PermissionRequest",
        "PostToolUse" to "tooldone",
        "Stop" to "clear",
        "UserPromptSubmit" to "clear",
    )

    /**
     * Pretty printing is used only when writing settings back to disk.
     */
    internal val json = Json { prettyPrint = true }

    sealed class State
    object Installed : State()
    object Missing : State()
    object Outdated : State()
    data class Unreadable(val reason: String) : State()

    /**
     * `text` is null when no settings file exists. When `root` equals `merged` there is nothing to
     * change.
     */
    private class Plan(val path: Path, val text: String?, val root: JsonObject, val merged: JsonObject)

    private fun settings(home: File): Plan {
        val link = home.toPath().resolve(".claude/settings.json")
        /**
         * Resolving a symlink makes the later atomic replace overwrite the link's target rather
         * than the link itself.
         */
        val path = if (Files.isSymbolicLink(link)) link.toRealPath() else link
        val text = if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) Files.readString(path) else null
        val (root, merged) = merge(text)
        return Plan(path, text, root, merged)
    }

    /** (incoming root, merged root). Appends missing binkline entries and
     *  drops legacy `hopshell-claude.sh` commands (removing an entry that is
     *  left with no hooks); everything else is kept as it is. */
    internal fun merge(text: String?): Pair<JsonObject, JsonObject> {
        // A missing file yields an empty object, while invalid JSON or a non-object root throws
        // through `error`.
        val root = text?.let {
            runCatching { Json.parseToJsonElement(it) }.getOrElse {
                error("settings.json is not valid JSON")
            }
        }?.let { it as? JsonObject ?: error("settings.json must be an object") } ?: JsonObject(emptyMap())
        val hooks = root["hooks"]?.let { it as? JsonObject ?: error("settings.json hooks must be an object") }
            ?: JsonObject(emptyMap())
        // Every `hooks` value must be an array, including events this code does not manage.
        hooks.forEach { (event, entries) ->
            require(entries is JsonArray) { "settings.json hooks.$event must be an array" }
        }
        val merged = hooks.toMutableMap()
        for ((event, argument) in events) {
            val command = "$COMMAND $argument"
            val legacyCommand = "$LEGACY_COMMAND $argument"
            // Entries that are not objects, or that have no `hooks` array, pass through untouched.
            // Inner hooks are dropped only when their string `command` equals the legacy command
            // exactly.
            val entries = JsonArray((hooks[event] as? JsonArray).orEmpty().mapNotNull { entry ->
                val objectEntry = entry as? JsonObject ?: return@mapNotNull entry
                val original = objectEntry["hooks"] as? JsonArray ?: return@mapNotNull entry
                val kept = original.filterNot {
                    (((it as? JsonObject)?.get("command")) as? JsonPrimitive)?.isString == true &&
                        it["command"]!!.jsonPrimitive.content == legacyCommand
                }
                when {
                    // If an entry holds [legacy, other], it becomes [other]. If it holds only
                    // [legacy], it returns null and `mapNotNull` removes the whole entry.
                    kept.size == original.size -> entry
                    kept.isEmpty() -> null
                    else -> JsonObject(objectEntry.toMutableMap().apply { put("hooks", JsonArray(kept)) })
                }
            })
            // The cleaned list is written back only for events already present, so absent events
            // get no empty array here.
            if (entries != hooks[event] && hooks[event] != null) merged[event] = entries
            // Matching is by exact text, for example "sh ~/.local/bin/binkline-claude.sh
            // tooldone". Other spacing or another path counts as absent.
            val present = entries.any { entry ->
                ((entry as? JsonObject)?.get("hooks") as? JsonArray).orEmpty().any {
                    (((it as? JsonObject)?.get("command")) as? JsonPrimitive)?.isString == true &&
                        it["command"]!!.jsonPrimitive.content == command
                }
            }
            // The new entry is appended after the existing ones. Only PermissionRequest gets a 600
            // timeout.
            if (!present) merged[event] = JsonArray(entries + buildJsonObject {
                putJsonArray("hooks") {
                    add(buildJsonObject {
                        put("type", "command")
                        put("command", command)
                        if (event == "PermissionRequest") put("timeout", 600)
                    })
                }
            })
        }
        val out = root.toMutableMap()
        // When nothing changed, the result equals `root` because JSON elements compare by content.
        // `state` and `install` rely on that equality.
        out["hooks"] = JsonObject(merged)
        return root to JsonObject(out)
    }

    /** True if settings still carry legacy `hopshell-claude.sh` hook commands. */
    internal fun hasOldEntries(root: JsonObject): Boolean {
        // Only the managed events are checked, each against its own argument.
        val hooks = root["hooks"] as? JsonObject ?: return false
        return events.any { (event, argument) ->
            val command = "$LEGACY_COMMAND $argument"
            (hooks[event] as? JsonArray).orEmpty().any { entry ->
                ((entry as? JsonObject)?.get("hooks") as? JsonArray).orEmpty().any {
                    (((it as? JsonObject)?.get("command")) as? JsonPrimitive)?.isString == true &&
                        it["command"]!!.jsonPrimitive.content == command
                }
            }
        }
    }

    fun state(home: File): State = try {
        val plan = settings(home)
        val script = home.toPath().resolve(".local/bin/binkline-claude.sh")
        // Legacy entries take priority and report Outdated. Settings entries are checked before
        // the script, so missing entries report Missing even when the script is fine.
        when {
            hasOldEntries(plan.root) -> Outdated
            plan.root != plan.merged -> Missing
            !Files.exists(script, LinkOption.NOFOLLOW_LINKS) -> Outdated
            !Files.readAllBytes(script).contentEquals(this.script) -> Outdated
            else -> Installed
        }
    } catch (e: Exception) {
        Unreadable(e.message ?: "Could not read Claude hook settings")
    }

    fun install(home: File): State {
        return try {
            val plan = settings(home)
            // An empty resource is rejected before anything on disk is touched.
            require(script.isNotEmpty()) { "Claude hook resource is empty" }
            // A backup is made only when a change is pending and a file exists, and it copies the
            // resolved target.
            if (plan.root != plan.merged && Files.exists(plan.path)) {
                // Keep the first backup; an existing one is never overwritten.
                try {
                    Files.copy(
                        plan.path,
                        home.toPath().resolve(".claude/settings.json.binkline-backup"),
                    )
                } catch (_: FileAlreadyExistsException) {
                }
            }
            val script = home.toPath().resolve(".local/bin/binkline-claude.sh")
            if (
                !Files.exists(script, LinkOption.NOFOLLOW_LINKS) ||
                !Files.readAllBytes(script).contentEquals(this.script)
            ) {
                Files.createDirectories(script.parent)
                // The temporary file sits in the target directory so the atomic move stays on one
                // file system. It is created with owner-only permissions.
                val temporary = Files.createTempFile(
                    script.parent,
                    ".binkline-claude-",
                    ".tmp",
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")),
                )
                try {
                    Files.write(temporary, this.script)
                    Files.move(
                        temporary,
                        script,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } finally {
                    // After a successful move the temporary file is gone, so this removes it only
                    // when writing or moving failed.
                    Files.deleteIfExists(temporary)
                }
            }
            var committed = false
            // Each attempt re-reads and re-merges settings, so changes made concurrently by others
            // are kept. If another process already produced the merged form, the loop stops
            // without writing.
            for (attempt in 1..3) {
                val current = settings(home)
                if (current.root == current.merged) {
                    committed = true
                    break
                }
                Files.createDirectories(current.path.parent)
                val temporary = Files.createTempFile(current.path.parent, ".binkline-settings-", ".tmp")
                try {
                    Files.writeString(temporary, json.encodeToString(JsonObject.serializer(), current.merged) + "\n")
                    // Called after the new content is staged but before the freshness check, so
                    // changes made here are caught by the comparison below.
                    beforeReplace?.invoke()
                    val latest = if (Files.exists(current.path, LinkOption.NOFOLLOW_LINKS)) {
                        Files.readString(current.path)
                    } else {
                        null
                    }
                    // If the file no longer matches the text the merge was built from, the staged
                    // copy is discarded and the next attempt starts fresh. Three mismatches in a
                    // row end the loop.
                    if (latest == current.text) {
                        Files.move(temporary, current.path, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                        committed = true
                    }
                } finally {
                    Files.deleteIfExists(temporary)
                }
                if (committed) break
            }
            // This message reaches the caller as `Unreadable`.
            check(committed) { "settings.json kept changing; nothing was replaced. Try again." }
            Installed
        } catch (e: Exception) {
            Unreadable(e.message ?: "Could not install Claude hook")
        }
    }

    /**
     * Null unless set; when set, it is called once per attempt that stages a write.
     */
    internal var beforeReplace: (() -> Unit)? = null

    /**
     * Both commands are compared as whole strings with the event argument appended.
     */
    private const val COMMAND = "sh ~/.local/bin/binkline-claude.sh"
    private const val LEGACY_COMMAND = "sh ~/.local/bin/hopshell-claude.sh"
}
