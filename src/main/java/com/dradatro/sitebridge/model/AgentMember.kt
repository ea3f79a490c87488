/*
 * Describes a member profile in which every field is optional and defaults to null, so a partial
 * record still constructs.
 */
package com.dradatro.sitebridge.model

data class AgentMember(
    val id: String? = null,
    val username: String? = null,
    val name: String? = null,
    val email: String? = null,
    val mobile: String? = null,
    val public_url: String? = null,
    val qr_url: String? = null
)
