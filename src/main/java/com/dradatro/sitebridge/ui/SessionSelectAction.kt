/*
 * Binds one session to a select callback; invoking it passes only the session id.
 */
package com.dradatro.sitebridge.ui

import com.dradatro.sitebridge.model.SiteChatSession

internal class SessionSelectAction(
    private val onSelectSession: (String) -> Unit,
    private val session: SiteChatSession
) : () -> Unit {
    override fun invoke() = onSelectSession(session.id)
}
