/*
 * Binds one SiteTouch to a knowledge-generation callback as a no-argument action.
 */
package com.dradatro.sitebridge.ui

import com.dradatro.sitebridge.model.SiteTouch

internal class GenerateTouchKnowledgeAction(
    private val onGenerateTouchKnowledge: (SiteTouch) -> Unit,
    private val touch: SiteTouch
) : () -> Unit {
    override fun invoke() = onGenerateTouchKnowledge(touch)
}
