/*
 * Holds a touch entry's editable fields as strings, with sort as text defaulting to "0".
 */
package com.dradatro.sitebridge.ui

internal data class TouchEditorState(
    val id: String? = null,
    val channelId: String = "",
    val title: String = "",
    val value: String = "",
    val sort: String = "0",
)
