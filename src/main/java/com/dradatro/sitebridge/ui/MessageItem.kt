/*
 * Renders the chat message at a list index by looking up items[index] and passing it to
 * MessageBubble. Before that, it checks whether the scope and index changed and folds the results
 * into a dirty mask. The composer can then skip the body and keep its earlier output.
 */
package com.dradatro.sitebridge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.dradatro.sitebridge.model.SiteChatMessage

class MessageItem(
    private val items: List<SiteChatMessage>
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
        // Example: changed 0 with the same scope and index gives dirty 2 or 16 = 18, and 18 and
        // 0x93 = 18, which is not 146, so the body still runs.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // An index outside the list throws here, before any group is opened.
            val message = items[index]
            composer.startReplaceGroup(-1831934779)
            sourceInformation(composer, "CN(message)*548@22892L32:AppScreen.kt#xm6hwo")
            MessageBubble(message, composer, 0)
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
