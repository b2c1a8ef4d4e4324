/*
 * Exception type carrying only a message, with no extra state.
 */
package com.lorrotor.hopshell.desktop

class TmuxParseException(message: String) : Exception(message)
