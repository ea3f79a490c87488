/*
 * One channel choice: only id is required, other fields default to null, crawl to false.
 */
package com.dradatro.sitebridge.model

data class SiteChannelOption(
    val id: String,
    val code: String? = null,
    val label: String? = null,
    val icon: String? = null,
    val kind: String? = null,
    val action: String? = null,
    val crawl: Boolean = false,
)
