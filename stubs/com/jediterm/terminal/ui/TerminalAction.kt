// Stand-in for JediTerm (no registry serves it): named terminal actions with optional key
// strokes, and the chain of providers the panel's keys and context menu look them up in.
package com.jediterm.terminal.ui

import java.awt.event.KeyEvent
import javax.swing.KeyStroke

class TerminalActionPresentation(val name: String, val keyStrokes: List<KeyStroke>)

class TerminalAction(val presentation: TerminalActionPresentation, private val run: (KeyEvent?) -> Boolean) {
    val name: String get() = presentation.name

    /** Whether the context menu puts a separator before this action. */
    var isSeparated = false
        private set

    fun separatorBefore(enabled: Boolean) = apply { isSeparated = enabled }

    /** Runs the action; false means it did not handle the event. */
    fun actionPerformed(e: KeyEvent?): Boolean = run(e)

    fun matches(e: KeyEvent) = KeyStroke.getKeyStrokeForEvent(e) in presentation.keyStrokes
}

interface TerminalActionProvider {
    fun getActions(): List<TerminalAction>
    fun getNextProvider(): TerminalActionProvider?
    fun setNextProvider(provider: TerminalActionProvider?)
}
