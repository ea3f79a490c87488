/*
 * Request body carrying a username and a touch id, both required and non-null.
 */
package com.dradatro.sitebridge.model

data class SiteTouchDeleteRequest(
    val username: String,
    val id: String
)
