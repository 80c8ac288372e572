/*
 * Click handler for one language option: it marks that option's code selected in the shared state,
 * then passes it to onLanguageChanged.
 */
package com.alreno.androidcallerid

import androidx.compose.runtime.MutableState

internal class SelectLanguage(
    private val selectedLanguage: MutableState<String>,
    private val language: LanguageItem,
    private val onLanguageChanged: (String) -> Unit
): Function0<Unit>{
    override fun invoke() {
        selectedLanguage.value = language.code
        onLanguageChanged(language.code)
    }
}
