/*
 * Adapts a list of site links to an indexed item callback of the shape a lazy list uses. Each link
 * is drawn as an editable card whose edit, delete and knowledge actions hand that same link back
 * to the caller.
 */
package com.dradatro.sitebridge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dradatro.sitebridge.model.SiteLink

internal class EditLinkItemContent(
    private val items: List<SiteLink>,
    private val onEditLink: (SiteLink) -> Unit,
    private val onDeleteLink: (SiteLink) -> Unit,
    private val onGenerateLinkKnowledge: (SiteLink) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items; one outside that range throws.
        val item = items[index]
        EditableLinkCard(
            link = item,
            onEditLink = { onEditLink(item) },
            onDeleteLink = { onDeleteLink(item) },
            onGenerateLinkKnowledge = { onGenerateLinkKnowledge(item) },
        )
    }
}
