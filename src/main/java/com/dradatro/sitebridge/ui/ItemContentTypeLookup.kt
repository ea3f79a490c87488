/*
 * Turns a per-item content-type function into one looked up by list index.
 */
package com.dradatro.sitebridge.ui

internal class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
