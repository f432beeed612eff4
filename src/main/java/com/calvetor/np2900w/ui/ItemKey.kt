/*
 * Computes each index's key by passing the index and its item to key.
 */
package com.calvetor.np2900w.ui

class ItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(i, items[i])
    }
}
