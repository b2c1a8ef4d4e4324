/*
 * Saves the image as PNG at the path and writes the state text beside it in path.txt.
 */
package com.lorrotor.hopshell.desktop

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

internal fun writeImage(image: BufferedImage, path: String, state: String) {
    ImageIO.write(image, "png", File(path))
    File("$path.txt").writeText(state)
}
