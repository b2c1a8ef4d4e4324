/*
 * Declares an exception type that carries only a message string, with no extra fields.
 */
package com.lorrotor.hopshell.desktop

class MaybePro(message: String) : Exception(message)
