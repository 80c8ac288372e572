/*
 * Click handler that sets the selected tab state to index 1, the second tab.
 */
package com.alreno.androidcallerid

import androidx.compose.runtime.MutableIntState

internal class SelectSecondTab(private val selectedTabIndex: MutableIntState): Function0<Unit>{
    override fun invoke() {
        selectedTabIndex.intValue = 1
    }

}
