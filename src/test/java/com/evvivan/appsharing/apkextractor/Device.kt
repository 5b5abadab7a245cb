/*
 * Sets up the device side of the Robolectric tests. install writes an APK file of a chosen size
 * into the cache directory and registers a package that points at it with the shadow package
 * manager. waitUntil runs the main looper between checks of a condition. startMain uses both: it
 * installs a fixed set of apps, builds MainActivity and waits until the progress bar is gone,
 * which marks the end of the background scan.
 */
package com.evvivan.appsharing.apkextractor

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The device's part: installed apps with real APK files, and the main looper run until a condition holds. */
object Device {
    fun install(name: String, pkg: String, apkBytes: Int, installed: Long, system: Boolean = false) {
        val app = RuntimeEnvironment.getApplication()
        // The bytes run 0, 1, 2 and so on, wrapping every 256. This gives each APK a size and
        // contents known in advance, which the extraction test compares byte for byte.
        val apk = File(app.cacheDir, "$pkg.apk").apply { writeBytes(ByteArray(apkBytes) { it.toByte() }) }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = "2.1"
            firstInstallTime = installed
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = name
                sourceDir = apk.path
                publicSourceDir = apk.path
                // Setting FLAG_SYSTEM is what makes the app count under the system-apps chip
                // instead of the user-apps chip.
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        })
    }

    /**
     * Checks up to 500 times, 10 ms apart (about 5 s), and idles the main looper before each check
     * so posted work and results handed back to it run first. waitUntil { true } just drains the
     * looper once.
     */
    fun waitUntil(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Installs three user apps and one system app, starts MainActivity and waits for the scan. */
    fun startMain(): MainActivity {
        // The apps have distinct sizes and install times, and one has a lower-case name, so the
        // tests can tell name, size and install-time orders apart.
        install("Camera", "org.example.camera", 3 * 1024 * 1024, 1_700_300_000_000, system = true)
        install("notes", "org.example.notes", 1536, 1_700_100_000_000)
        install("Maps", "org.example.maps", 5 * 1024 * 1024, 1_700_200_000_000)
        install("Banking", "com.bank.mobile", 2048, 1_700_400_000_000)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        return activity
    }
}
