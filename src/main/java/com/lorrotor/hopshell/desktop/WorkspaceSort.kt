package com.lorrotor.hopshell.desktop

/** Sort order for workspaces. */
enum class WorkspaceSort(val label: String) { NAME("Name A–Z"), TAG("Tag"), RECENT("Recent") }
