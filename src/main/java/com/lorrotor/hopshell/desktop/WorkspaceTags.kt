package com.lorrotor.hopshell.desktop

import java.io.StringReader
import java.io.StringWriter
import java.util.Properties

/**
 * Workspace session tags.
 *
 * A tag is a fixed pastel colour plus an optional short name.
 *
 * A tag is keyed by the host *and* the tmux session name, so two hosts that both
 * have a session called "main" keep their own tags. After a rename the tag
 * follows the session: [State.rename] carries the tag forward to the new name.
 *
 * The models and codec are Compose-free and platform-free — pure functions over
 * a [Properties] blob for the codec — so the UI, the persistence and the tests
 * cannot drift apart.
 */
object WorkspaceTags {
    /** A pastel colour: a stable persisted id, a screen-reader label and a hex. */
    data class Colour(val id: String, val label: String, val hex: String)

    /** The fixed palette, in display order. */
    val COLOURS: List<Colour> = listOf(
        Colour("lavender", "Lavender", "#C9B8F2"),
        Colour("rose", "Rose", "#F4B6C6"),
        Colour("peach", "Peach", "#F7C9A4"),
        Colour("butter", "Butter", "#F1E19C"),
        Colour("mint", "Mint", "#B3E5C2"),
        Colour("aqua", "Aqua", "#A6DFE0"),
        Colour("sky", "Sky", "#B5D3F3"),
        Colour("stone", "Stone", "#D6CEC4"),
    )

    fun colour(id: String): Colour? = COLOURS.firstOrNull { it.id == id }

    /** The most characters a tag name may carry. */
    const val NAME_MAX = 16

    /**
     * A tag name: control characters stripped, trimmed, and capped at [NAME_MAX].
     * Digits are kept — a name like `staging2` is ordinary.
     */
    fun cleanName(raw: String): String =
        raw.filterNot { it.isISOControl() }.trim().take(NAME_MAX).trim()

    /** What identifies a session across restarts: its host and its tmux name. */
    data class Key(val host: String, val session: String)

    // ── state ────────────────────────────────────────────────────────────────

    /** Everything the tags feature remembers. */
    data class State(
        val tags: Map<Key, WorkspaceTag> = emptyMap(),
        /** The last distinct tags used, most-recent first, for one-press reuse. */
        val recent: List<WorkspaceTag> = emptyList(),
        val sort: WorkspaceSort = WorkspaceSort.NAME,
    ) {
        // With no host there is no key, so the result is null.
        fun tagOf(host: String?, session: String): WorkspaceTag? =
            if (host == null) null else tags[Key(host, session)]

        /** This state with [tag] set on (or removed from, for `null`) a session. */
        fun set(host: String, session: String, tag: WorkspaceTag?): State {
            val key = Key(host, session)
            // Removing a tag leaves the recent list untouched.
            if (tag == null) return copy(tags = tags - key)
            // At the cap, only new keys are refused, and the state comes back unchanged. A session
            // that already has a tag can still be retagged.
            if (key !in tags && tags.size >= MAX_TAGS) return this
            val clean = tag.validated()
            return copy(
                tags = tags + (key to clean),
                recent = (listOf(clean) + recent).distinct().take(MAX_RECENT),
            )
        }

        /** This state with the tag on [from] moved to [to], after a tmux rename. */
        fun rename(host: String, from: String, to: String): State {
            val tag = tags[Key(host, from)] ?: return this
            // Subtracting before adding matters: when from equals to, the tag is kept. Any tag
            // already on the new name is overwritten.
            return copy(tags = tags - Key(host, from) + (Key(host, to) to tag))
        }

        /** This state with every tag belonging to [host] removed. */
        fun dropHost(host: String): State =
            copy(tags = tags.filterKeys { it.host != host })
    }

    /** Most recent tags kept for the "recently used" row. */
    const val MAX_RECENT = 6

    /** Ceiling on stored tags, so the stored state stays bounded. */
    const val MAX_TAGS = 500

    // ── codec ────────────────────────────────────────────────────────────────

    /** Bound on the saved blob: [decode] treats anything longer as empty. */
    private const val BLOB_LIMIT = 200_000

    /** Encode [state] to a `.properties` blob. */
    fun encode(state: State): String {
        val out = StringWriter()
        val props = Properties()
        props.setProperty("v", "1")
        props.setProperty("sort", state.sort.name)
        // Indices run from 0 with no gaps. decode relies on this because it stops at the first
        // missing index.
        state.tags.entries.take(MAX_TAGS).forEachIndexed { i, (key, tag) ->
            props.setProperty("t.$i.h", key.host)
            props.setProperty("t.$i.s", key.session)
            props.setProperty("t.$i.c", tag.colour)
            props.setProperty("t.$i.n", tag.name)
        }
        state.recent.take(MAX_RECENT).forEachIndexed { i, tag ->
            props.setProperty("r.$i.c", tag.colour)
            props.setProperty("r.$i.n", tag.name)
        }
        // store also writes a date comment line, so encoding the same state twice gives different
        // text.
        props.store(out, null)
        return out.toString()
    }

    /**
     * Parse a blob written by [encode]. A blob that fails to parse or has another
     * version gives an empty state; an entry that fails to validate is skipped on
     * its own, so a bad entry never costs the rest.
     */
    fun decode(raw: String?): State {
        // The length is checked before parsing, so an oversized blob is never loaded.
        if (raw == null || raw.length > BLOB_LIMIT) return State()
        val props = runCatching {
            Properties().apply { load(StringReader(raw)) }
        }.getOrElse { return State() }
        // A missing or different version yields an empty state rather than a partial read.
        if (props.getProperty("v") != "1") return State()

        // Reading ends at the first index with no host key, so a gap drops every later entry. An
        // entry with an empty host or session is still present, so it is skipped without ending
        // the scan.
        val tags = (0 until MAX_TAGS).asSequence()
            .takeWhile { props.containsKey("t.$it.h") }
            .mapNotNull { i ->
                val host = props.getProperty("t.$i.h")
                val session = props.getProperty("t.$i.s")
                if (host.isNullOrEmpty() || session.isNullOrEmpty()) return@mapNotNull null
                decodeTag(props, "t.$i")?.let { Key(host, session) to it }
            }
            .toMap()
        // Reading ends at the first missing colour key. distinct removes repeats that a
        // hand-edited blob may hold.
        val recent = (0 until MAX_RECENT).asSequence()
            .takeWhile { props.containsKey("r.$it.c") }
            .mapNotNull { i -> decodeTag(props, "r.$i") }
            .toList()
            .distinct()
        // A missing or unknown sort value throws inside runCatching and falls back to NAME.
        val sort = runCatching { WorkspaceSort.valueOf(props.getProperty("sort")) }
            .getOrDefault(WorkspaceSort.NAME)
        return State(tags = tags, recent = recent, sort = sort)
    }

    /** One fail-soft decode: `null` when the entry fails to validate. */
    private fun decodeTag(props: Properties, prefix: String): WorkspaceTag? = runCatching {
        // Missing keys become empty strings, so validated decides whether the entry survives. Any
        // throw gives null.
        val colour = props.getProperty("$prefix.c") ?: ""
        val name = props.getProperty("$prefix.n") ?: ""
        WorkspaceTag(colour, name).validated()
    }.getOrNull()

    // ── display ──────────────────────────────────────────────────────────────

    /**
     * Order [items]. [WorkspaceSort.NAME] keeps open sessions first,
     * [WorkspaceSort.RECENT] puts the latest activity first, and with
     * [WorkspaceSort.TAG] the named, colour-only and untagged blocks read as
     * deliberate groups — untagged last. Ties fall back to the session name.
     */
    fun <T> sort(
        items: List<T>,
        sort: WorkspaceSort,
        session: (T) -> TmuxSession,
        tagOf: (T) -> WorkspaceTag?,
        isOpen: (T) -> Boolean,
    ): List<T> {
        // Names are compared case-insensitively first. Exact case then breaks ties, so "Main" and
        // "main" always land in the same order.
        val byName = compareBy<T> { session(it).name.lowercase() }.thenBy { session(it).name }
        return when (sort) {
            WorkspaceSort.NAME -> items.sortedWith(
                compareByDescending<T> { isOpen(it) }.then(byName))
            WorkspaceSort.RECENT -> items.sortedWith(
                compareByDescending<T> { session(it).activity }.then(byName))
            // A colour id outside the palette has index -1, so it sorts ahead of palette colours
            // within its group.
            WorkspaceSort.TAG -> items.sortedWith(
                compareBy<T> { group(tagOf(it)) }
                    .thenBy { tagOf(it)?.name?.lowercase() ?: "" }
                    .thenBy { tagOf(it)?.let { t -> COLOURS.indexOfFirst { c -> c.id == t.colour } } ?: 0 }
                    .then(byName))
        }
    }

    /** Which block a row sits in: named, colour-only, untagged. */
    fun group(tag: WorkspaceTag?): Int = when {
        // These numbers are the TAG sort order: named 0, colour-only 1, untagged 2.
        tag == null -> 2
        tag.name.isEmpty() -> 1
        else -> 0
    }

    /** A group-header label: the tag's name, or its colour for the unnamed block. */
    fun header(tag: WorkspaceTag?): String = when (group(tag)) {
        // Groups 0 and 1 are only returned for a non-null tag.
        0 -> tag!!.name
        1 -> colour(tag!!.colour)?.label ?: tag.colour
        else -> "No tag"
    }

    /** An opaque key for a group header, stable enough to hand to a list. */
    fun headerKey(tag: WorkspaceTag?): String = when (group(tag)) {
        // The name is lowercased so names that differ only in case share one header. The TAG sort
        // already places them together.
        0 -> "n:" + tag!!.name.lowercase()
        1 -> "c:" + tag!!.colour
        else -> "-"
    }

    /**
     * What a screen reader says for a tag: its name, then its colour word —
     * "build pipeline, Stone tag", or just "Stone tag" when it has no name.
     */
    fun describe(tag: WorkspaceTag): String {
        val parts = buildList {
            if (tag.name.isNotEmpty()) add(tag.name)
            add("${colour(tag.colour)?.label ?: tag.colour} tag")
        }
        return parts.joinToString(", ")
    }
}
