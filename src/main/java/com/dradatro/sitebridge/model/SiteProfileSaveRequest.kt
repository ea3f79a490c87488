/*
 * Carries a username with the name, email and mobile to save for it; all four are required.
 */
package com.dradatro.sitebridge.model

data class SiteProfileSaveRequest(
    val username: String,
    val name: String,
    val email: String,
    val mobile: String,
)
