@file:JvmName("IconKt")

package com.lorrotor.hopshell.desktop

import java.io.File

/** Writes the icon PNGs into the directory given as the only argument. */
fun main(args: Array<String>) = Icon.writeIconset(File(args.single()))
