/*
 * Pairs a username with a knowledge entry id; both are required and non-null.
 */
package com.dradatro.sitebridge.model

data class SiteKnowledgeActionRequest(
    val username: String,
    val id: String
)
