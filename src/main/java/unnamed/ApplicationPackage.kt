/*
 * Mutable holder for one app's details, filled field by field; empty strings, 0 and null mean the
 * value was never set.
 */
package unnamed

import android.graphics.drawable.Drawable

/** One installed app as the list shows it. */
class ApplicationPackage {
    var appName: String = ""
    var packageName: String = ""
    var sourceDir: String = ""
    var icon: Drawable? = null
    var flags: Int = 0
    var size: Long = 0
    var versionName: String? = null
    var firstInstallTime: Long = 0
}
