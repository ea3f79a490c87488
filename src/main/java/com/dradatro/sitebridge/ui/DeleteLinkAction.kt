/*
 * Binds one SiteLink to a delete callback as a no-argument action.
 */
package com.dradatro.sitebridge.ui

import com.dradatro.sitebridge.model.SiteLink

internal class DeleteLinkAction(
    private val onDeleteLink: (SiteLink) -> Unit,
    private val link: SiteLink
) : () -> Unit {
    override fun invoke() = onDeleteLink(link)
}
