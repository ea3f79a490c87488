/*
 * Binds one SiteTouch to an edit callback as a no-argument action.
 */
package com.dradatro.sitebridge.ui

import com.dradatro.sitebridge.model.SiteTouch

internal class EditTouchAction(
    private val onEditTouch: (SiteTouch) -> Unit,
    private val touch: SiteTouch
) : () -> Unit {
    override fun invoke() = onEditTouch(touch)
}
