package com.lorrotor.hopshell.desktop

/**
 * Pull a folder into a tmux session.
 *
 * 1. The name is a full folder path, absolute or ~-relative.  We do
 *    not search.
 * 2. tmux holds the state.  The folder rides in a session option
 *    ([OPTION]), which [WINDOW_DIR] prefers over `session_path`.
 */
object Folders {

    /**
     * WINDOW_DIR reads this same option name, so both must change together.
     */
    const val OPTION = "@binkline_folder"

    /** Window start directory: custom folder first, tmux
     * `session_path` as fallback. */
    const val WINDOW_DIR: String = "'#{?$OPTION,#{$OPTION},#{session_path}}'"

    /** A folder arrives as a tmux argument *and* inside a tmux
     * format string.  Doubling `#` keeps tmux from expanding
     * format sequences such as `#(cmd)` in it.
     */
    fun forTmuxDir(arg: String): String = arg.replace("#", "##")

    /** The folder as a shell expression, relative to `"$HOME"` for `~`
     * paths, meant to be placed as is inside one `sh -c` script (not
     * quoted again - that would mangle the `"$HOME"`). */
    fun arg(input: String): Result<String> {
        val t = input.trim()
        if (t.isEmpty())
            return Result.failure(IllegalArgumentException("Type a folder."))
        // A line break would start a new command inside the sh -c script.
        if (t.length > 1024 || t.any { it == '\u0000' || it == '\n' || it == '\r' })
            return Result.failure(IllegalArgumentException("That folder name can't be used."))
        if (t.endsWith(";"))
            return Result.failure(IllegalArgumentException("A folder name can't end with ;"))
        return when {
            t == "~" ->
                // Left unquoted so the shell expands $HOME.
                Result.success("\"\$HOME\"")
            // "~/" alone becomes "$HOME" followed by the quoted ".", so it means the home folder
            // itself.
            t.startsWith("~/") ->
                Result.success(
                    "\"\$HOME\"/" +
                    TmuxProtocol.shellQuote(t.removePrefix("~/").ifEmpty { "." }))

            // The whole absolute path is quoted as one word.
            t.startsWith("/") -> Result.success(TmuxProtocol.shellQuote(t))
            else ->
                Result.failure(IllegalArgumentException("Use a full folder path: /… or ~/…"))
        }
    }

    /** "does it exist" - the caller decides what works from the answer. */
    fun checkCommand(arg: String): String =
        TmuxProtocol.shellNeutral(checkScript(arg))

    /** Exits 0 for a directory, 2 for an existing non-directory, 1 otherwise. */
    internal fun checkScript(arg: String): String =
        "if test -d $arg; then exit 0; " +
            "elif test -e $arg; then exit 2; " +
            "else exit 1; fi"

    /** Create the leaf folder only; its parent must already exist. */
    fun createCommand(arg: String): String =
        TmuxProtocol.shellNeutral(createScript(arg))

    /**
     * No -p, so a missing parent makes mkdir fail; "--" ends option parsing. The argument is
     * already a shell expression, so it is not quoted again.
     */
    internal fun createScript(arg: String): String =
        "mkdir -- $arg"

    /** The tmux command that pins a session to the folder. */
    fun setCommand(guard: TmuxProtocol.TmuxGuard, arg: String): String? =
        TmuxProtocol.setWorkspaceFolderCommand(guard, arg)
}
