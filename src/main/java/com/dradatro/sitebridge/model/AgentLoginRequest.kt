/*
 * Pairs an account with a password, both required non-null strings.
 */
package com.dradatro.sitebridge.model

data class AgentLoginRequest(
    val account: String,
    val password: String
)
