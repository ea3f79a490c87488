/*
 * Wraps one gateway balance, defaulting to a GatewayBalance built with no arguments.
 */
package com.dradatro.sitebridge.model

data class SiteBalanceData(
    val balance: GatewayBalance = GatewayBalance(),
)
