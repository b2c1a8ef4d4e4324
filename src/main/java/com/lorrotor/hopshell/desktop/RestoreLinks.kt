/*
 * Sends URIs opened through the desktop to the queue on the Swing event thread, and registers the
 * handler there as well.
 */
package com.lorrotor.hopshell.desktop

import java.awt.Desktop

import javax.swing.SwingUtilities

object RestoreLinks {
    private val queue = RestoreLinkQueue()

    /**
     * runCatching ignores platforms where the desktop or its open-URI handler is unavailable.
     */
    fun install() { runCatching { Desktop.getDesktop().setOpenURIHandler { event -> val uri = event.uri; SwingUtilities.invokeLater { queue.receive(uri, ProNudge.on) } } } }
    fun ready(handler: (String) -> Unit) = SwingUtilities.invokeLater { queue.ready(handler) }
}
