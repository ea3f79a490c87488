/*
 * Wraps a payload of any type with a code and an optional message; code defaults to -1.
 */
package com.dradatro.sitebridge.model

data class ApiResponse<T>(
    val code: Int = -1,
    val data: T? = null,
    val message: String? = null
)
