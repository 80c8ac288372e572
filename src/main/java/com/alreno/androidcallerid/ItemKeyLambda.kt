/*
 * Turns a per-item key function into an index-based one; an out-of-range index throws.
 */
package com.alreno.androidcallerid

class ItemKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
