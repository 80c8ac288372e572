package com.alreno.androidcallerid

/**
 * One incoming call: the caller's number and when it rang, in epoch milliseconds.
 */
data class CallRecord(
    val phoneNumber: String,
    val timestamp: Long
)
