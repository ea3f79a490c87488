/*
 * Renders the chat session at a list index as a SessionCard. It marks the card selected when its
 * id equals selectedSessionId. The click handler is a SessionSelectAction held in composer memory
 * and rebuilt only when the callback or the session changes. Change checks on scope and index let
 * the composer skip the whole body.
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

import com.dradatro.sitebridge.model.SiteChatSession

class SessionItem(
    private val items: List<SiteChatSession>,
    private val selectedSessionId: String,
    private val onSelectSession: (String) -> Unit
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
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val session = items[index]
            composer.startReplaceGroup(650535912)
            sourceInformation(composer, "CN(session)*540@22443L31,540@22358L117:AppScreen.kt#xm6hwo")
            // Plain string equality, so at most the sessions sharing that exact id show as
            // selected.
            val selected = selectedSessionId == session.id
            sourceInformationMarkerStart(composer, 1822102981, "CC(remember):AppScreen.kt#9igjgp")
            // The selected flag is not part of this check, because SessionCard receives it
            // directly on every run.
            val invalid = composer.changed(onSelectSession) or composer.changed(session)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = SessionSelectAction(onSelectSession, session)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            SessionCard(session, selected, onClick, composer, 0)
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
