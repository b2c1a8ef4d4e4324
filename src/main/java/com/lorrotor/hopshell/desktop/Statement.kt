/*
 * Immutable value holding an id, plan, state and two Long values.
 */
package com.lorrotor.hopshell.desktop

data class Statement(val macId: String, val plan: String, val state: String, val checked: Long, val good: Long)
