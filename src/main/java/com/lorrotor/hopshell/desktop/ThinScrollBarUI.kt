/*
 * Renders a Swing scrollbar as a narrow bar. Both arrow buttons are zero-sized, and every size
 * query reports the fixed width. The track is filled flat with the preset background, and the
 * thumb is drawn antialiased with rounded corners.
 */
package com.lorrotor.hopshell.desktop

import java.awt.Dimension
import java.awt.Rectangle

import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.plaf.basic.BasicScrollBarUI

/** Slim scrollbar with a rounded thumb and no arrow buttons. */
class ThinScrollBarUI(
    private val t: TerminalPreset,
    private val width: Int = 8,
) : BasicScrollBarUI() {

    /**
     * BasicScrollBarUI calls this while installing defaults, so colors are read from the preset
     * once per installed UI.
     */
    override fun configureScrollBarColors() {
        thumbColor = awt(AppTheme.mix(t.fg, t.bg, 0.70))
        trackColor = awt(t.bg)
    }

    /**
     * Zero-sized buttons leave the whole scrollbar length to the track and thumb.
     */
    private fun none(): JButton = JButton().apply {
        preferredSize = Dimension(0, 0)
        minimumSize = Dimension(0, 0)
        maximumSize = Dimension(0, 0)
    }

    override fun createDecreaseButton(orientation: Int): JButton = none()
    override fun createIncreaseButton(orientation: Int): JButton = none()

    /**
     * Keeps the superclass height but forces the fixed width.
     */
    override fun getPreferredSize(c: JComponent): Dimension =
        Dimension(width, super.getPreferredSize(c).height)

    override fun getMinimumSize(c: JComponent) = Dimension(width, 0)
    override fun getMaximumSize(c: JComponent) = Dimension(width, Int.MAX_VALUE)

    override fun paintTrack(g: java.awt.Graphics, c: JComponent, r: Rectangle) {
        g.color = trackColor
        g.fillRect(r.x, r.y, r.width, r.height)
    }

    override fun paintThumb(g: java.awt.Graphics, c: JComponent, r: Rectangle) {
        // Empty rectangles and disabled scrollbars show only the track.
        if (r.isEmpty || !scrollbar.isEnabled) return
        // Draws on a copy so the antialiasing hint stays out of later painting.
        val g2 = g.create() as java.awt.Graphics2D
        g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
        g2.color = thumbColor
        // Insets 2 px per side, so an 8 px bar draws a 4 px thumb with 4 px corner arcs.
        g2.fillRoundRect(r.x + 2, r.y + 2, r.width - 4, r.height - 4, 4, 4)
        g2.dispose()
    }
}
