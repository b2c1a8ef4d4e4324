package com.lorrotor.hopshell.desktop

/** Exit code and captured output of one command. */
data class ExecResult(val exit: Int, val stdout: String, val stderr: String)
