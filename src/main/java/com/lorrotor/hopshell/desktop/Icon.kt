package com.lorrotor.hopshell.desktop

import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.geom.Area
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The app icon as drawable geometry, rendered to PNGs by IconKt. */
object Icon {
    const val TILE = 0x1A2A1F
    const val GREEN = 0x4ADE80

    /**
     * The glyph: two ears tilted 10° outward over a rounded body,
     * with a >_ prompt punched out of it.
     */
    fun bunny(): Area {
        fun rr(x: Double, y: Double, w: Double, h: Double, r: Double) =
            RoundRectangle2D.Double(x, y, w, h, r * 2, r * 2)

        // The left ear is turned -10° about (38,50), near its lower end, so its top leans outward.
        val g = Area(AffineTransform.getRotateInstance(Math.toRadians(-10.0), 38.0, 50.0)
            .createTransformedShape(rr(32.0, 14.0, 12.0, 38.0, 6.0)))
        g.add(Area(AffineTransform.getRotateInstance(Math.toRadians(10.0), 62.0, 50.0)
            .createTransformedShape(rr(56.0, 14.0, 12.0, 38.0, 6.0))))
        // The body's top at 44 overlaps the ears' lower ends at 52, so the union is one piece.
        g.add(Area(rr(24.0, 44.0, 52.0, 38.0, 11.0)))
        val prompt = Path2D.Double().apply {
            moveTo(37.0, 56.0); lineTo(45.0, 63.0); lineTo(37.0, 70.0)
            moveTo(50.0, 70.0); lineTo(62.0, 70.0)
        }
        // The prompt is stroked 4.5 units wide with round ends, then subtracted, so the tile shows
        // through.
        g.subtract(Area(BasicStroke(4.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(prompt)))
        return g
    }

    /** The icon at an arbitrary square size (the geometry is in a 100-unit box). */
    fun image(size: Int): BufferedImage {
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        // the tile sits a touch inside the image
        val inset = size * 0.10
        // For example, size 100 gives an inset of 10 and s = 0.8, so the 100-unit box spans 80 px.
        val s = (size - 2 * inset) / 100
        g.translate(inset, inset)
        g.scale(s, s)
        val tile = RoundRectangle2D.Double(1.0, 1.0, 98.0, 98.0, 54.0, 54.0)
        g.color = Color(TILE)
        g.fill(tile)
        // This is the green at alpha 0x8C; true keeps that alpha byte.
        g.color = Color(0x8C4ADE80.toInt(), true)
        g.stroke = BasicStroke(2f)
        g.draw(tile)
        g.color = Color(GREEN)
        g.fill(bunny())
        g.dispose()
        return img
    }

    /** The PNG ladder: 16..512 px at 1x and 2x. */
    @JvmStatic
    fun writeIconset(dir: File) {
        dir.mkdirs()
        // Each size also gets a double-size @2x file, so 32 and 256 each show up twice.
        for (size in listOf(16, 32, 128, 256, 512)) {
            ImageIO.write(image(size), "png", File(dir, "icon_${size}x$size.png"))
            ImageIO.write(image(size * 2), "png", File(dir, "icon_${size}x${size}@2x.png"))
        }
    }
}
