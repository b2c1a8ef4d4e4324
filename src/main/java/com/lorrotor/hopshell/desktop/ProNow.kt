package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.Desktop
import java.net.URI

/** The live Pro state for the desktop. Callers refresh it on screen entry. */
object ProNow {
    var status by mutableStateOf(ProStatus(ProState.FREE))
    var info by mutableStateOf<ProInfo?>(null)

    /** The Pro feature the user asked for, if any. */
    var wanted by mutableStateOf<ProFeature?>(null)

    /** Opens a URI in the system browser; replaceable. */
    var browse: (URI) -> Unit = { uri -> Desktop.getDesktop().browse(uri) }

    /** The live client. Setting a new one hooks its status callback. */
    var link: ProLink = ProLink()
        set(v) { field = v; v.setOnDone { status = it } }

    /**
     * The property initializer does not run the setter, so the default link's callback must be
     * hooked here.
     */
    init { link.setOnDone { status = it } }

    var restoreCode by mutableStateOf<String?>(null)

    fun refresh() {
        // A null check result keeps the previous status.
        link.check()?.let { status = it }
        info = link.info
    }

    /** One AI ask. Quota numbers refresh on the same call; a gone token drops the status to Free,
     *  and a refused ask pulls fresh status. */
    fun ask(kind: AiAsk.Kind, prompt: String, cwd: String?): AiAsk.Reply {
        val r = link.ask(kind, prompt, cwd)
        // Read after the ask so the quota numbers come from this call.
        info = link.info
        // A gone token wins over a refused ask; only one of the two is acted on.
        if (link.gone) status = ProStatus(ProState.FREE)
        else if (link.takeNotPro()) refresh()
        return r
    }

    /** The tighter remaining count of asks. Returns null when there is nothing to show. */
    fun asksLeft(i: ProInfo): String? {
        if (i.month == 0L) return "This month's asks are used up."
        // The smaller of the known limits counts, e.g. day 5 and month 3 gives "3 asks left
        // today". With both null there is nothing to show.
        val left = listOfNotNull(i.day, i.month).minOrNull() ?: return null
        return if (left == 1L) "1 ask left today." else "$left asks left today."
    }
}
