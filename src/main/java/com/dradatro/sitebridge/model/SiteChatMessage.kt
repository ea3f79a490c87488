/*
 * Chat message linked to a session by session_id; only id and session_id lack null defaults.
 */
package com.dradatro.sitebridge.model

data class SiteChatMessage(
    val id: String,
    val session_id: String,
    val lang_id: String? = null,
    val sender_type: String? = null,
    val sender_name: String? = null,
    val content: String? = null,
    val created_at: String? = null,
)
