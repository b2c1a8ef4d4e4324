/*
 * Lists listening TCP ports with process names, from local lsof output or from one remote shell
 * command whose leading marker tells parseRemote which parser to use, null meaning neither tool
 * worked.
 */
package com.lorrotor.hopshell.desktop

object Ports {
    const val LOCAL_LSOF = "/usr/sbin/lsof"

    /**
     * With -F pcn, lsof prints one field per line, tagged p (pid), c (command) or n (address).
     */
    val lsofArgs = listOf("-nP", "-iTCP", "-sTCP:LISTEN", "-Fpcn")

    // Prefers ss, falls back to lsof; the output starts with a marker naming the tool used
    val remoteCommand: String = "sh -c " + TmuxProtocol.shellQuote(
        "if command -v ss >/dev/null 2>&1 && o=\$(ss -ltnp 2>/dev/null); then echo __SS__; printf '%s\\n' \"\$o\"; " +
        "elif command -v lsof >/dev/null 2>&1; then o=\$(lsof ${lsofArgs.joinToString(" ")} 2>/dev/null); s=\$?; " +
        "if [ \$s = 0 ] || { [ \$s = 1 ] && [ -z \"\$o\" ]; }; then echo __LSOF__; printf '%s\\n' \"\$o\"; else echo __NONE__; fi; " +
        "else echo __NONE__; fi"
    )

    fun parseLsof(out: String): List<ListeningPort> {
        var proc = ""
        return buildList {
            out.lineSequence().forEach { l -> when {
                // A new process resets the name so it never inherits the previous process's
                // command.
                l.startsWith("p") -> proc = ""
                l.startsWith("c") -> proc = l.substring(1)
                l.startsWith("n") -> port(l.substring(1))?.let { add(ListeningPort(it, proc)) }
            }}
        }.distinct().sortedWith(compareBy({ it.port }, { it.process }))
    }

    fun parseSs(out: String) = out.lineSequence()
        .map { it.trim().split(Regex("\\s+")) }
        .filter { it.size >= 4 && it[0] == "LISTEN" }
        .mapNotNull { f -> val p = port(f[3]) ?: return@mapNotNull null; Regex("users:\\(\\(\"([^\"]+)\"").find(f.drop(5).joinToString(" "))?.groupValues?.get(1).orEmpty().let { ListeningPort(p, it) } }
        .distinct().sortedWith(compareBy({ it.port }, { it.process })).toList()

    fun parseRemote(out: String) = when {
        out.contains("__SS__\n") -> parseSs(out.substringAfter("__SS__\n"))
        out.contains("__LSOF__\n") -> parseLsof(out.substringAfter("__LSOF__\n"))
        else -> null
    }

    /**
     * Takes the text after the last colon, so "[::1]:5432" gives 5432 and "*:*" gives null.
     */
    private fun port(address: String) = address.substringAfterLast(':').toIntOrNull()?.takeIf { it in 1..65535 }
}
