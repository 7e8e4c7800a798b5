/*
 * Turns a key function that takes items into one that takes list indices.
 */
package com.belreno.android.ui

private class ItemKeyMapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
