/*
 * Username, title and value are required, while id and channel_id default to null and sort to
 * zero.
 */
package com.dradatro.sitebridge.model

data class SiteTouchSaveRequest(
    val username: String,
    val id: String? = null,
    val channel_id: String? = null,
    val title: String,
    val value: String,
    val sort: Int = 0
)
