/*
 * Applies the language saved through LocaleUtils to the whole application, first by wrapping the
 * base context at attach time and again after each configuration change.
 */
package com.alreno.androidcallerid

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.util.Log

class CallerIdApplication : Application() {

    companion object {
        private const val TAG = "CallerIdApplication"
    }

    override fun attachBaseContext(base: Context) {
        // The saved language is read from base because the application's own context is not
        // attached yet. super gets the localized context so resources resolve in that language.
        val language = LocaleUtils.getLanguage(base)
        Log.d(TAG, "Attaching base context with language: $language")
        super.attachBaseContext(LocaleUtils.setLocale(base, language))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Apply the saved language when configuration changes
        val language = LocaleUtils.getLanguage(this)
        Log.d(TAG, "Configuration changed, applying language: $language")
        LocaleUtils.setLocale(this, language)
    }
}
