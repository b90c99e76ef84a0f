package com.talmerix

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The README's start command: Robolectric creates MainActivity, and Compose's offscreen scene
 * renders its content at phone size (412×915 dp) to a PNG whose path is printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val density = 2.625f
        val scene = ImageComposeScene((412 * density).toInt(), (915 * density).toInt(), Density(density)) {
            activity.composeContent!!()
        }
        try {
            scene.render(0)
            val image = scene.render(2_000_000_000L)
            val png = File("target/talmerix.png").absoluteFile
            png.writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
            println("PNG: $png")
        } finally {
            scene.close()
        }
    }
}
