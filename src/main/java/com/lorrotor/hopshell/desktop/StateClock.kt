/*
 * Records, per key, when its current state began; since() returns that time until the state
 * changes.
 */
package com.lorrotor.hopshell.desktop

class StateClock {
    private val seen = mutableMapOf<String, Pair<String, Long>>()
    @Synchronized fun since(key: String, state: String, now: Long): Long {
        val prior = seen[key]
        return if (prior?.first == state) prior.second else now.also { seen[key] = state to it }
    }
}
