/*
 * Binds one SiteLink to a knowledge-generation callback as a no-argument action.
 */
package com.dradatro.sitebridge.ui

import com.dradatro.sitebridge.model.SiteLink

internal class GenerateLinkKnowledgeAction(
    private val onGenerateLinkKnowledge: (SiteLink) -> Unit,
    private val link: SiteLink
) : () -> Unit {
    override fun invoke() = onGenerateLinkKnowledge(link)
}
