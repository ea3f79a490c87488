/*
 * Pairs a session id with reply content; neither may be null.
 */
package com.dradatro.sitebridge.model

data class AgentReplyRequest(
    val session_id: String,
    val content: String
)
