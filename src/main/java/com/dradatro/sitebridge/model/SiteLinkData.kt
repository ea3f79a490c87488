/*
 * Pairs site links with the channel options for links; both default to empty lists.
 */
package com.dradatro.sitebridge.model

data class SiteLinkData(
    val links: List<SiteLink> = emptyList(),
    val link_channels: List<SiteChannelOption> = emptyList(),
)
