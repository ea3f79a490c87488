package com.dradatro.sitebridge.ui

/**
 * Ignores its input and always returns null, whatever it is given.
 */
internal object EditLinkNullKey : (Any) -> Any? {
    override fun invoke(input: Any): Any? = null
}
