// Stand-in for ProLink (the Pro licence client, another part, not written yet) with only what ProNow uses, so that
// Reviewer and ProNow build for the tests. Delete it once the real ProLink compiles. It never reaches a server.
package com.lorrotor.hopshell.desktop

class ProLink {
    var info: ProInfo? = null
    val gone = false

    fun setOnDone(f: (ProStatus) -> Unit) {}

    fun check(): ProStatus? = null

    fun ask(kind: AiAsk.Kind, prompt: String, cwd: String?): AiAsk.Reply = AiAsk.Reply.Error("No Pro here", mode = AiMode.BINKLINE)

    fun takeNotPro() = false
}
