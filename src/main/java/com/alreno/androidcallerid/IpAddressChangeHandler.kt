/*
 * Text-change callback that writes each new value into the IP address state.
 */
package com.alreno.androidcallerid

import androidx.compose.runtime.MutableState

internal class IpAddressChangeHandler(private val ipAddress: MutableState<String>): Function1<String, Unit>{
    override fun invoke(value: String) {
        ipAddress.value = value
    }

}
