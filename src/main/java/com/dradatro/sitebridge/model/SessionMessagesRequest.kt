/*
 * Carries the single required session id, which has no default value.
 */
package com.dradatro.sitebridge.model

data class SessionMessagesRequest(
    val session_id: String,
)
