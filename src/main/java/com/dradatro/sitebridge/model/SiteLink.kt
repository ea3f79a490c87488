/*
 * Describes one link; every field may be omitted, and sort defaults to zero.
 */
package com.dradatro.sitebridge.model

data class SiteLink(
    val id: String? = null,
    val channel_id: String? = null,
    val title: String? = null,
    val url: String? = null,
    val summary: String? = null,
    val sort: Long = 0
)
