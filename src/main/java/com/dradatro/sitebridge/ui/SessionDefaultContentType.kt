package com.dradatro.sitebridge.ui

/**
 * Content type function that returns null for every item, whatever it is given.
 */
object SessionDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
