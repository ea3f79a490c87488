/*
 * Bundles one member session: authentication and owner flags, the member and balance, and lists of
 * links, touches and knowledge, plus the channel options for links and touches.
 */
package com.dradatro.sitebridge.model

/**
 * Every field has a default, so a bare instance reads as unauthenticated, not owner, no member, a
 * default balance and all lists empty.
 */
data class SiteMemberSessionData(
    val authenticated: Boolean = false,
    val is_owner: Boolean = false,
    val member: AgentMember? = null,
    val balance: GatewayBalance = GatewayBalance(),
    val links: List<SiteLink> = emptyList(),
    val touches: List<SiteTouch> = emptyList(),
    val knowledge: List<SiteKnowledge> = emptyList(),
    val link_channels: List<SiteChannelOption> = emptyList(),
    val touch_channels: List<SiteChannelOption> = emptyList(),
)
