/*
 * Pairs an optional chat session with its messages; both fields default to empty.
 */
package com.dradatro.sitebridge.model

data class SessionMessageData(
    val session: SiteChatSession? = null,
    val messages: List<SiteChatMessage> = emptyList(),
)
