package com.alreno.androidcallerid

// Default item key for the call history list: no key
object NullItemKey : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument and always returns null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
