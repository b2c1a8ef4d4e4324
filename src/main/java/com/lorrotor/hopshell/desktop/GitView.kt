package com.lorrotor.hopshell.desktop

/** What the git panel shows for the selected workspace: its state, or the reason it is unavailable. */
sealed class GitView {
    /**
     * Sealed, so a when over GitView covers both cases without else.
     */
    data class Status(val root: String, val status: PanelParse.GitStatus) : GitView()
    data class Problem(val text: String) : GitView()
}
