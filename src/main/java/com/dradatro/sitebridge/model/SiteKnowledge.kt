/*
 * Describes one knowledge entry as an immutable value.
 */
package com.dradatro.sitebridge.model

/**
 * Every field, id included, defaults to null, so any subset can be supplied; times are unparsed
 * strings.
 */
data class SiteKnowledge(
    val id: String? = null,
    val channel_id: String? = null,
    val title: String? = null,
    val source_url: String? = null,
    val source_value: String? = null,
    val vector_status_id: String? = null,
    val synced_at: String? = null,
    val updated_at: String? = null,
    val source_kind: String? = null,
    val file_path: String? = null,
    val original_name: String? = null
)
