/*
 * Carries the username, email and password for a registration; none of the three has a default.
 */
package com.dradatro.sitebridge.model

data class SiteRegisterRequest(
    val username: String,
    val email: String,
    val password: String,
)
