package com.lorrotor.hopshell.desktop

/** Thrown when this Mac already has Pro; carries the current status. */
class AlreadyPro(val status: ProStatus) : Exception("This Mac has Pro now.")
