package com.lorrotor.hopshell.desktop

/** A panel's loaded state. */
data class PanelData(
    val tab: Tab? = null,
    val folder: String? = null,
    val shown: TmuxProtocol.TmuxGuard? = null,
    val unfollowed: Boolean = false,
    /** Drill-down override within the tab; null means the tab folder itself. */
    val browsed: String? = null,
    val listing: Listing? = null,
    val listingErr: String? = null,
    val git: GitView? = null,
    val hidden: Boolean = false,
    val ports: List<ListeningPort>? = null,
    val portsErr: String? = null,
) {
    /**
     * A browsed subfolder takes precedence over the tab folder; null only when neither is set.
     */
    val dir: String? get() = browsed ?: folder
}
