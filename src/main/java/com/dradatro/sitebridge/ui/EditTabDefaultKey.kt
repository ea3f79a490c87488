package com.dradatro.sitebridge.ui

/**
 * Key function that returns null for every item, whatever it is given.
 */
object EditTabDefaultKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
