package com.lorrotor.hopshell.desktop

/** Workspace tag: a named, coloured label. */
data class WorkspaceTag(val colour: String, val name: String = "") {
    fun validated(): WorkspaceTag {
        // Throws unless the colour is recognised and the name already equals its cleaned form.
        require(WorkspaceTags.colour(colour) != null && name == WorkspaceTags.cleanName(name))
        return this
    }
}
