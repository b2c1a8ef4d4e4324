/*
 * Holds one library's name, licence text and a regex matching its jar files.
 */
package com.lorrotor.hopshell.desktop

data class Library(val name: String, val licence: String, val text: String, val jars: Regex)
