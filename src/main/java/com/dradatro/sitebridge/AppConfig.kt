/*
 * Default server base URL and session and message polling intervals in milliseconds.
 */
package com.dradatro.sitebridge

object AppConfig {
    const val DEFAULT_SERVER = "http://203.0.113.10:5003"
    const val SESSION_POLL_MS = 4_000L
    const val MESSAGE_POLL_MS = 3_000L
}
