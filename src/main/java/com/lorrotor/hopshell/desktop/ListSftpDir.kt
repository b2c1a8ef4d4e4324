package com.lorrotor.hopshell.desktop

/** Lists [path], or the home directory when it is null, capturing any failure in the result. */
suspend fun listSftpDir(path: String?, client: SftpClient): Result<Pair<String, List<Sftp.Entry>>> = runCatching {
    // The resolved path is returned with the listing, so callers learn which directory a null path
    // meant.
    val p = path ?: client.home()
    p to client.list(p)
}
