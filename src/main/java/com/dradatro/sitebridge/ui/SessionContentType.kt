/*
 * Turns a per-item content-type function into a per-index one through items[index].
 */
package com.dradatro.sitebridge.ui

class SessionContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
