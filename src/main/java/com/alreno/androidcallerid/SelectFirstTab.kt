/*
 * Click handler that sets the selected tab state to index 0, the first tab.
 */
package com.alreno.androidcallerid

import androidx.compose.runtime.MutableIntState

internal class SelectFirstTab(private val selectedTabIndex: MutableIntState): Function0<Unit>{
    override fun invoke() {
        selectedTabIndex.intValue = 0
    }

}
