/*
 * Holds three Long amounts for a balance, each defaulting to zero.
 */
package com.dradatro.sitebridge.model

data class GatewayBalance(
    val balance: Long = 0,
    val total_recharge: Long = 0,
    val total_consume: Long = 0
)
