/*
 * Holds one chat session as an immutable value.
 */
package com.dradatro.sitebridge.model

/**
 * Only id is required; the other fields default to null and both unread counters to zero, and
 * timestamps stay plain strings.
 */
data class SiteChatSession(
    val id: String,
    val lang_id: String? = null,
    val visitor_token: String? = null,
    val visitor_name: String? = null,
    val status_id: String? = null,
    val page_path: String? = null,
    val agent_member_id: String? = null,
    val agent_name: String? = null,
    val last_message: String? = null,
    val last_message_at: String? = null,
    val unread_agent_count: Long = 0,
    val unread_visitor_count: Long = 0,
    val created_at: String? = null,
    val updated_at: String? = null
)
