package com.dradatro.sitebridge

import com.dradatro.sitebridge.model.SiteChatSession

// Orders sessions by updated_at, newest first; a missing timestamp counts as "".
internal class UpdatedAtDescendingComparator : java.util.Comparator<SiteChatSession> {
    /**
     * Timestamps are compared as strings, so they must share one lexically sortable format.
     */
    override fun compare(o1: SiteChatSession, o2: SiteChatSession): Int =
        compareValues(o2.updated_at ?: "", o1.updated_at ?: "")
}
