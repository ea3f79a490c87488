/*
 * Adapts a list of site touches to an indexed item callback for a lazy list. Each touch is drawn
 * as an editable card whose edit, delete and knowledge actions pass that touch back to the caller.
 */
package com.dradatro.sitebridge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dradatro.sitebridge.model.SiteTouch

internal class EditTouchItemContent(
    private val items: List<SiteTouch>,
    private val onEditTouch: (SiteTouch) -> Unit,
    private val onDeleteTouch: (SiteTouch) -> Unit,
    private val onGenerateTouchKnowledge: (SiteTouch) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items; one outside that range throws.
        val item = items[index]
        EditableTouchCard(
            touch = item,
            onEditTouch = { onEditTouch(item) },
            onDeleteTouch = { onDeleteTouch(item) },
            onGenerateTouchKnowledge = { onGenerateTouchKnowledge(item) },
        )
    }
}
