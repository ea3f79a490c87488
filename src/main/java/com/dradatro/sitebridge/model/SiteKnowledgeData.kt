/*
 * Wraps a list of knowledge entries, which is empty rather than null when omitted.
 */
package com.dradatro.sitebridge.model

data class SiteKnowledgeData(
    val knowledge: List<SiteKnowledge> = emptyList()
)
