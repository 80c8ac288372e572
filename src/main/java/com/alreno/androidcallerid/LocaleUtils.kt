/*
 * Stores a language code in its own preferences file and builds a context whose resources use that
 * language. setLocale does both, and only the context it returns carries the new locale.
 */
package com.alreno.androidcallerid

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

object LocaleUtils {
    private const val LANGUAGE_PREFERENCE = "language_preference"
    private const val SELECTED_LANGUAGE = "selected_language"

    fun setLocale(context: Context, languageCode: String): Context {
        saveLanguagePreference(context, languageCode)
        return updateResources(context, languageCode)
    }

    fun getLanguage(context: Context): String {
        val prefs = context.getSharedPreferences(LANGUAGE_PREFERENCE, Context.MODE_PRIVATE)
        return prefs.getString(SELECTED_LANGUAGE, "en") ?: "en"
    }

    private fun saveLanguagePreference(context: Context, languageCode: String) {
        val prefs = context.getSharedPreferences(LANGUAGE_PREFERENCE, Context.MODE_PRIVATE)
        // apply writes to disk asynchronously, but getLanguage sees the new value in memory at
        // once.
        prefs.edit().putString(SELECTED_LANGUAGE, languageCode).apply()
    }

    private fun updateResources(context: Context, languageCode: String): Context {
        val locale = Locale(languageCode)
        // Changes the process-wide default Locale and, below, LocaleList, so formatting anywhere
        // in the process follows this language.
        Locale.setDefault(locale)

        // Copied so that only the locale differs and the context's own configuration stays
        // unchanged.
        val config = Configuration(context.resources.configuration)
        val localeList = LocaleList(locale)
        LocaleList.setDefault(localeList)
        config.setLocales(localeList)

        return context.createConfigurationContext(config)
    }
}
