/*
 * Hosts the app's settings screen. The activity inflates a layout with a container and fills it
 * with a preference fragment. The fragment loads its preference tree from XML, links the theme
 * list to the shared theme-change listener, and opens a license dialog when the open-source entry
 * is tapped. Both listeners are single shared instances taken from their companion objects.
 */
package com.evvivan.appsharing.apkextractor

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import unnamed.License
import unnamed.Licenser
import unnamed.Licenses

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // Puts the settings fragment into its container and commits the transaction
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, SettingsFragment())
            .commit()
        // Shows the up arrow in the action bar; the ?. call skips this when the theme supplies no
        // action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
            // The lookup returns null if the XML lacks this key, and the ?. then skips attaching
            // the listener.
            findPreference<ListPreference>("themePref")?.onPreferenceChangeListener =
                ThemeChangeListener.instance

            // Shows the app version on the "version" preference
            findPreference<Preference>("version")?.summary = "1.0.2"

            findPreference<Preference>("open_source")?.setOnPreferenceClickListener {
                val licenser = Licenser(requireContext())
                licenser.setTitle("Licenses")
                licenser.addLicense(License("Android Support Libraries", "https://developer.android.com/topic/libraries/support-library/index.html", Licenses.APACHE2))
                licenser.addLicense(License("Dexter", "https://github.com/Karumi/Dexter", Licenses.APACHE2))
                licenser.addLicense(License("Apache Commons IO", "http://commons.apache.org/proper/commons-io/", Licenses.APACHE2))
                licenser.addLicense(License("Licenser", "https://github.com/marcoscgdev/Licenser", Licenses.MIT))
                licenser.setPositiveButton(android.R.string.ok, DismissListener.instance)
                licenser.show()
                // Returning true marks the click as handled.
                true
            }
        }
    }
}
