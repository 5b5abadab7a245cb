/*
 * Tests SettingsActivity's preference screen. The activity and its PreferenceFragmentCompat are
 * built as fields, and click performs a preference click, drains the looper and returns the dialog
 * it opened. One test checks that a theme choice takes effect at once and that
 * ApkExtractorApplication applies a saved choice on start. The other checks the version summary
 * and the contents of the licences dialog.
 */
package com.evvivan.appsharing.apkextractor

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and fragment.
     */
    private val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat

    private fun click(key: String): AlertDialog {
        fragment.findPreference<Preference>(key)!!.performClick()
        Device.waitUntil { true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun themeChoiceAppliesAtOnceAndAgainAtStart() {
        // The action bar shows the up arrow.
        assertTrue(activity.supportActionBar!!.displayOptions and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP != 0)
        // Choice 1 of the theme list stores "dark" and must switch the night mode at once.
        click("themePref").listView.performItemClick(null, 1, 0)
        Device.waitUntil { true }
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        assertEquals("dark", prefs.getString("themePref", null))
        // commit writes synchronously, so onCreate below reads "light".
        prefs.edit().putString("themePref", "light").commit()
        (RuntimeEnvironment.getApplication() as ApkExtractorApplication).onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun versionAndLicencesDialog() {
        assertEquals("1.0.2", fragment.findPreference<Preference>("version")!!.summary)
        val dialog = click("open_source")
        val message = dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        // The message lists each added library, and its licence title appears alongside.
        for (library in listOf("Android Support Libraries", "Dexter", "Apache Commons IO", "Licenser")) {
            assertTrue(library, message.contains(library))
        }
        assertTrue(message.contains("MIT License"))
        // The positive button must dismiss the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Device.waitUntil { !dialog.isShowing }
    }
}
