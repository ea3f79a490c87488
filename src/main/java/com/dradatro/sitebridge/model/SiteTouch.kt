/*
 * One touch entry whose text fields default to null and whose sort defaults to zero.
 */
package com.dradatro.sitebridge.model

data class SiteTouch(
    val id: String? = null,
    val channel_id: String? = null,
    val title: String? = null,
    val value: String? = null,
    val action_url: String? = null,
    val sort: Long = 0
)
