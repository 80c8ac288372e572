/*
 * A language code paired with the name shown for it.
 */
package com.alreno.androidcallerid

data class LanguageItem(
    val code: String,
    val displayName: String
)
