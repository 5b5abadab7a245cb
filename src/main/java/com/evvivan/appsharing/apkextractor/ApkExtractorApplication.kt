/*
 * Reads the saved themePref value when the process starts and passes it to ThemeHelper, so the
 * night mode is set before any activity is created.
 */
package com.evvivan.appsharing.apkextractor

import android.app.Application
import androidx.preference.PreferenceManager
import unnamed.ThemeHelper

/** Applies the saved theme choice at every start. */
class ApkExtractorApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The "default" fallback covers a first run with nothing saved, and ThemeHelper maps it to
        // following the system.
        ThemeHelper.applyTheme(PreferenceManager.getDefaultSharedPreferences(this).getString("themePref", "default")!!)
    }
}
