/*
 * Binds one SiteKnowledge to a delete callback as a no-argument action.
 */
package com.dradatro.sitebridge.ui

import com.dradatro.sitebridge.model.SiteKnowledge

internal class DeleteKnowledgeAction(
    private val onDeleteKnowledge: (SiteKnowledge) -> Unit,
    private val item: SiteKnowledge
) : () -> Unit {
    override fun invoke() = onDeleteKnowledge(item)
}
