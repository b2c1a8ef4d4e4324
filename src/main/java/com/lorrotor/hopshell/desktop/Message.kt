/*
 * Pairs a text string with a Tone in one immutable data class value.
 */
package com.lorrotor.hopshell.desktop

data class Message(val text: String, val tone: Tone)
