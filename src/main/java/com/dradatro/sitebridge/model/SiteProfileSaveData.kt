/*
 * Holds the member tied to a profile save, which may be null and defaults to null.
 */
package com.dradatro.sitebridge.model

data class SiteProfileSaveData(
    val member: AgentMember? = null,
)
