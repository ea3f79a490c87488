/*
 * Turns a per-item key function into a per-index one through items[index].
 */
package com.dradatro.sitebridge.ui

class MessageKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
