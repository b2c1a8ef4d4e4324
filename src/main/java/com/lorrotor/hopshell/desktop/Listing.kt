package com.lorrotor.hopshell.desktop

/** The entries of a directory, with the directory path used for SFTP. */
data class Listing(
    val dir: String,
    val entries: List<Sftp.Entry>,
    val sftpDir: String = dir,
)
