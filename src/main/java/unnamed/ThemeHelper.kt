/*
 * Turns the saved theme string into AppCompat's process-wide night mode; any unknown string falls
 * back to following the system.
 */
package unnamed

import androidx.appcompat.app.AppCompatDelegate

object ThemeHelper {
    /** Maps a themePref value (light, dark or default) to AppCompat's night mode. */
    fun applyTheme(value: String) {
        // The default night mode applies to every AppCompat activity, and AppCompat recreates the
        // ones already running so they pick up the change.
        AppCompatDelegate.setDefaultNightMode(
            when (value) {
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }
}
