/*
 * Carries a link's title, url and summary for saving under a username, with an optional channel.
 */
package com.dradatro.sitebridge.model

data class SiteLinkSaveRequest(
    val username: String,
    val id: String? = null,
    val channel_id: String? = null,
    val title: String,
    val url: String,
    val summary: String,
    val sort: Int = 0,
)
