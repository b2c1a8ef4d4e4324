package com.lorrotor.hopshell.desktop

/** Sidebar tags for running agents. */
object SidebarAgents {
    data class Tag(val text: String, val waiting: Boolean)

    /** Caps at two tags, keeping counts and badges intact through the overflow chip. */
    fun tags(agents: List<Agents.Status>): List<Tag> {
        val preferred = listOf(AgentKind.CLAUDE.label, AgentKind.CODEX.label)
        /**
         * Preferred labels sort first in their listed order; any other label sorts after them,
         * alphabetically ignoring case.
         */
        val sorted = agents.groupBy { it.label }.toList()
            .sortedWith(compareBy({ preferred.indexOf(it.first).let { i -> if (i < 0) preferred.size else i } }, { it.first.lowercase() }))
            .map { (label, group) -> Tag(if (group.size > 1) "$label ×${group.size}" else label, group.any { it.waiting }) }
        /**
         * Example: five distinct labels give two tags plus "+3", which is marked waiting if any
         * hidden tag waits.
         */
        return if (sorted.size <= 2) sorted
        else sorted.take(2) + Tag("+${sorted.size - 2}", sorted.drop(2).any { it.waiting })
    }

    /** Partitions already-ordered rows while preserving the order within each group. */
    fun <T> openFirst(sorted: List<T>, isOpen: (T) -> Boolean): Pair<List<T>, List<T>> =
        sorted.partition(isOpen)
}
