/*
 * Paging and filter parameters, defaulting to page 1 with 50 per page and empty filters.
 */
package com.dradatro.sitebridge.model

data class SessionListRequest(
    val page: Int = 1,
    val page_size: Int = 50,
    val status_id: String = "",
    val keyword: String = "",
)
