/*
 * Renders the knowledge entry at a list index. It looks up items[index] and keeps a
 * DeleteKnowledgeAction in composer memory, so the same delete handler is reused while the
 * callback and item stay the same. It hands both the item and the handler to KnowledgeCard. Change
 * checks on scope and index let the composer skip the body when nothing differs.
 */
package com.dradatro.sitebridge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.dradatro.sitebridge.model.SiteKnowledge

class EditKnowledgeItem(
    private val items: List<SiteKnowledge>,
    private val onDeleteKnowledge: (SiteKnowledge) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Mark scope and index as changed unless the caller already knows their state
        var dirty = if ((changed and 6) == 0) {
            (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            changed
        }
        // The index is compared only when the caller left these bits at zero; a changed index adds
        // 32, an unchanged one adds 16.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Example: changed 0 with a new scope and the same index gives dirty 4 or 16 = 20, and 20
        // and 0x93 = 16, which is not 146, so the body runs.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val item = items[index]
            composer.startReplaceGroup(1177657281)
            sourceInformation(composer, "CN(item)*509@21110L27,509@21072L66:AppScreen.kt#xm6hwo")
            sourceInformationMarkerStart(composer, 1700558107, "CC(remember):AppScreen.kt#9igjgp")
            // A fresh action is built when the callback or the item differs from the last pass, or
            // when nothing is stored yet.
            val invalid = composer.changed(onDeleteKnowledge) or composer.changed(item)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = DeleteKnowledgeAction(onDeleteKnowledge, item)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onDelete = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            KnowledgeCard(item, onDelete, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // On a skip, the earlier output of this group is kept.
        composer.skipToGroupEnd()
    }
}
