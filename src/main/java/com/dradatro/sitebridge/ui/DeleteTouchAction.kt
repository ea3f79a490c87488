/*
 * Binds one SiteTouch to a delete callback as a no-argument action.
 */
package com.dradatro.sitebridge.ui

import com.dradatro.sitebridge.model.SiteTouch

internal class DeleteTouchAction(
    private val onDeleteTouch: (SiteTouch) -> Unit,
    private val touch: SiteTouch
) : () -> Unit {
    override fun invoke() = onDeleteTouch(touch)
}
