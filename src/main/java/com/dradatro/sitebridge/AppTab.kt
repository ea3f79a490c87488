/*
 * Names three tabs, in order: profile, edit and chat.
 */
package com.dradatro.sitebridge

enum class AppTab {
    PROFILE,
    EDIT,
    CHAT,
}
