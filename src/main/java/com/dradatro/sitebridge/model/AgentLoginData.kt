/*
 * Holds a login result: a token plus an optional member profile, null when absent.
 */
package com.dradatro.sitebridge.model

data class AgentLoginData(
    val token: String,
    val member: AgentMember? = null
)
