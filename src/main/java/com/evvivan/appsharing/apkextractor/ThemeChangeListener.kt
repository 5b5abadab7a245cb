package com.evvivan.appsharing.apkextractor

import androidx.preference.Preference
import unnamed.ThemeHelper

// Applies the newly selected theme when the theme preference changes
internal class ThemeChangeListener private constructor() : Preference.OnPreferenceChangeListener {
    companion object {
        val instance = ThemeChangeListener()
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // ListPreference supplies its value as a String, and a null or any other type makes this
        // cast throw.
        val value = newValue as String
        ThemeHelper.applyTheme(value)
        return true
    }
}
