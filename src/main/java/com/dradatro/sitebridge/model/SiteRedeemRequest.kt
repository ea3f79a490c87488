package com.dradatro.sitebridge.model

/**
 * The redeem code to credit to the signed-in member's wallet.
 */
data class SiteRedeemRequest(
    val code: String,
)
