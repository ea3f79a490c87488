package com.dradatro.sitebridge.api

data class RequestTrace(
    val url: String,
    val requestBody: String,
    val statusCode: Int? = null,
    val responseBody: String = "",
    val error: String? = null
) {
    fun format(): String {
        return buildString {
            append("URL: ").append(url)
            append("\nParams: ").append(requestBody)
            append("\nStatus: ").append(statusCode?.toString() ?: "n/a")
            append("\nResponse: ").append(responseBody.ifBlank { "<empty>" })
            // The Error line is written only when error holds non-blank text; null or whitespace
            // leaves it out.
            if (!error.isNullOrBlank()) {
                append("\nError: ").append(error)
            }
        }
    }
}
