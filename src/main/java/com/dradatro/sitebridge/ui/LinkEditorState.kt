/*
 * Holds a link's editable fields as plain strings, with sort kept as text defaulting to "0" and id
 * defaulting to null.
 */
package com.dradatro.sitebridge.ui

internal data class LinkEditorState(
    val id: String? = null,
    val channelId: String = "",
    val title: String = "",
    val url: String = "",
    val summary: String = "",
    val sort: String = "0",
)
