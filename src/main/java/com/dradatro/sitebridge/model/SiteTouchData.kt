/*
 * Pairs a list of touches with channel options; both default to empty lists.
 */
package com.dradatro.sitebridge.model

data class SiteTouchData(
    val touches: List<SiteTouch> = emptyList(),
    val touch_channels: List<SiteChannelOption> = emptyList()
)
