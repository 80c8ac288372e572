/*
 * Keeps the chosen app language in private preferences and applies it through AppCompat's per-app
 * locale API. getInstance shares one instance per process, and that instance holds the application
 * context. setLanguage stores a code and applies it at once. applyLanguageOnStart applies the
 * stored code again. getSupportedLanguages gives the codes and localized names for a picker.
 */
package com.alreno.androidcallerid

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

class LanguageHelper(private val context: Context) {

    companion object {
        private const val PREFS_NAME = "language_prefs"
        private const val KEY_LANGUAGE = "selected_language"

        // Supported language codes (ISO 639-1)
        const val LANGUAGE_ENGLISH = "en"
        const val LANGUAGE_TURKISH = "tr"
        const val LANGUAGE_DUTCH = "nl"
        const val LANGUAGE_GERMAN = "de"
        const val LANGUAGE_SPANISH = "es"

        const val DEFAULT_LANGUAGE = LANGUAGE_ENGLISH

        @Volatile
        private var INSTANCE: LanguageHelper? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists. The
         * second check inside synchronized stops two racing callers from each creating one. Only
         * the first caller's application context is kept.
         */
        fun getInstance(context: Context): LanguageHelper {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: LanguageHelper(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    //region Language Management
    fun getSelectedLanguage(): String {
        // getString returns the default when no value is stored, and the elvis covers a null
        // result, so with nothing saved this gives "en".
        val language = sharedPreferences.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE) ?: DEFAULT_LANGUAGE
        Log.d("LanguageHelper", "Current language: $language")
        return language
    }

    fun setLanguage(languageCode: String): Boolean {
        Log.d("LanguageHelper", "Setting language to: $languageCode")
        
        // Save preference
        sharedPreferences.edit().putString(KEY_LANGUAGE, languageCode).commit()
        
        // Apply language
        val appLocale = LocaleListCompat.forLanguageTags(languageCode)
        // forLanguageTags("tr") gives a one-entry list. AppCompat applies it app-wide and may
        // recreate running activities.
        AppCompatDelegate.setApplicationLocales(appLocale)
        
        return true
    }

    fun applyLanguageOnStart() {
        val languageCode = getSelectedLanguage()
        val appLocale = LocaleListCompat.forLanguageTags(languageCode)
        AppCompatDelegate.setApplicationLocales(appLocale)
        Log.d("LanguageHelper", "Applied language: $languageCode")
    }

    fun getSupportedLanguages(): List<LanguageItem> {
        return listOf(
            LanguageItem(LANGUAGE_ENGLISH, context.getString(R.string.language_english)),
            LanguageItem(LANGUAGE_TURKISH, context.getString(R.string.language_turkish)),
            LanguageItem(LANGUAGE_DUTCH, context.getString(R.string.language_dutch)),
            LanguageItem(LANGUAGE_GERMAN, context.getString(R.string.language_german)),
            LanguageItem(LANGUAGE_SPANISH, context.getString(R.string.language_spanish))
        )
    }
    //endregion
}
