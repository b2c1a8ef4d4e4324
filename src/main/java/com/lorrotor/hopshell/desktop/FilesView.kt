package com.lorrotor.hopshell.desktop

/** Directory listing and transfer state of the file browser. */
data class FilesView(
    val path: String? = null,
    val entries: List<Sftp.Entry> = emptyList(),
    val transfer: String? = null,
    val percent: Int = 0,
    val replace: String? = null,
    val failed: String? = null,
)
