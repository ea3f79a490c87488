/*
 * Identifies one link to delete by its id, paired with a username; neither field has a default.
 */
package com.dradatro.sitebridge.model

data class SiteLinkDeleteRequest(
    val username: String,
    val id: String,
)
