/*
 * Holds one page of chat sessions; by default an empty list, page 1, size 50.
 */
package com.dradatro.sitebridge.model

data class SessionListData(
    val list: List<SiteChatSession> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    val page_size: Int = 50
)
