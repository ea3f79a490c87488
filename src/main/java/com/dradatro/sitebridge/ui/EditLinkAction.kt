/*
 * Binds one SiteLink to an edit callback as a no-argument action.
 */
package com.dradatro.sitebridge.ui

import com.dradatro.sitebridge.model.SiteLink

internal class EditLinkAction(
    private val onEditLink: (SiteLink) -> Unit,
    private val link: SiteLink
) : () -> Unit {
    override fun invoke() = onEditLink(link)
}
