package com.alreno.androidcallerid

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable

/**
 * Row renderer for call history; the index must be within items.
 */
class ItemContentLambda(private val items: List<CallRecord>) {
    // Renders one call history row followed by a divider
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        CallRecordItem(items[index])
        // Every row gets a divider, including the last.
        Divider()
    }
}
