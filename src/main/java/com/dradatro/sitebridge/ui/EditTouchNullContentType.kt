/*
 * Content-type function that returns null for every item it receives.
 */
package com.dradatro.sitebridge.ui

internal object EditTouchNullContentType : (Any) -> Any? {
    override fun invoke(input: Any): Any? = null
}
