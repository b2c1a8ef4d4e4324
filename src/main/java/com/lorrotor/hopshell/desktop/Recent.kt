/*
 * Immutable record of one recent entry whose command may be null.
 */
package com.lorrotor.hopshell.desktop

data class Recent(val time: String, val allow: Boolean, val label: String, val where: String, val command: String?)
