package com.lorrotor.hopshell.desktop

/** The steps of the Pro flow. */
enum class ProStep { HOME, LINK, BUY, RESTORE_EMAIL, RESTORE_CODE }
