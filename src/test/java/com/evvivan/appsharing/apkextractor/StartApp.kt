/*
 * Runs MainActivity on a Robolectric device and makes no assertions. It prints each laid-out row's
 * name, package, version and size joined by pipes. It then draws the window's decor view into an
 * ARGB bitmap and saves it as a PNG. NATIVE graphics mode is what makes the drawing produce real
 * pixels.
 */
package com.evvivan.appsharing.apkextractor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start on this machine (README: mvn -B test -Dtest=StartApp): a Robolectric device with a
 * few installed apps runs MainActivity, prints the rows its list shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = Device.startMain()
        val rows = activity.findViewById<RecyclerView>(R.id.rvApk)
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i)
            println(listOf(R.id.tvAppName, R.id.tvPackageName, R.id.tvVersion, R.id.tvSize)
                .joinToString(" | ") { row.findViewById<TextView>(it).text })
        }
        val screen = activity.window.decorView
        // The decor view has been measured and laid out by setup in startMain. createBitmap would
        // throw on a width or height of 0.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist.
        // PNG is lossless, so the quality value of 100 has no effect.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }
}
