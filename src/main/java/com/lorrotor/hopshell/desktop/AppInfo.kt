package com.lorrotor.hopshell.desktop

import java.awt.Desktop
import java.net.URI
import java.net.URLEncoder

/** App metadata, support links, and the system email compose link. */
object AppInfo {
    /** Read from the bundled version resource; "dev" when it is missing. */
    val version: String by lazy {
        AppInfo::class.java.getResourceAsStream("/hopshell-version.txt")
            ?.use { String(it.readBytes()).trim() } ?: "dev"
    }

    const val SUPPORT = "support@vendor.example"
    const val PRIVACY = "https://vendor.example/hopshell/privacy"
    const val TERMS = "https://vendor.example/hopshell/terms"
    const val SUPPORT_PAGE = "https://vendor.example/hopshell/support"
    /** Mac download page. */
    const val DOWNLOAD = "https://vendor.example/hopshell/mac/"

    /**
     * URLEncoder encodes spaces as '+', which mail clients show literally. A real '+' is encoded
     * as %2B, so this swap only touches spaces.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** Pre-filled feedback mailto with the app version + macOS release as context. */
    fun feedbackUri(macos: String = System.getProperty("os.version") ?: ""): String {
        // The leading blank lines leave room to type above the version details.
        val body = "\n\n---\nmacOS: $macos\nBinkline: $version\n"
        return "mailto:$SUPPORT?subject=${enc("Binkline for Mac feedback")}" + "&body=${enc(body)}"
    }

    /**
     * Pre-filled report mailto for an AI answer, with [answer] pasted into the body.
     * Answers longer than 6000 characters are clipped and marked with "[cut]".
     */
    fun reportUri(answer: String): String {
        // This bounds the mailto length. A 7000-character answer keeps its first 6000 characters
        // plus "\n[cut]".
        val cut = if (answer.length > 6000) answer.take(6000) + "\n[cut]" else answer
        val body = "Please describe what is offensive or unsafe about this answer:\n\n\nAI answer:\n$cut"
        return "mailto:$SUPPORT?subject=${enc("Binkline AI answer report")}&body=" + enc(body)
    }

    fun report(answer: String): Boolean {
        if (open(reportUri(answer))) return true
        // The fallback uses the full, unclipped answer. False tells the caller no mail window
        // opened.
        copyText("To: $SUPPORT\nSubject: Binkline AI answer report\n\nAI answer:\n$answer")
        return false
    }

    /** Fire a mailto:/https: link through the OS handler. True when dispatched. */
    fun open(uri: String): Boolean = runCatching {
        // Any failure here, such as Desktop being unavailable or a malformed URI, makes open()
        // return false instead of throwing.
        val d = Desktop.getDesktop()
        if (uri.startsWith("mailto:")) d.mail(URI(uri)) else d.browse(URI(uri))
    }.isSuccess
}
