package com.dradatro.sitebridge.model

/**
 * Names the member whose site profile is asked for.
 */
data class SiteMemberSessionRequest(
    val username: String,
)
