/*
 * Gives every index a null content type; indexing items first makes an out-of-range index throw.
 */
package com.calvetor.np2900w.ui

class ItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
