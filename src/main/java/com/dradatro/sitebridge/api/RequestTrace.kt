package com.dradatro.sitebridge.api

data class RequestTrace(
    val url: String,
    val requestJson: String,
    val statusCode: Int? = null,
    val responseJson: String = "",
    val errorMessage: String? = null
) {
    fun format(): String {
        return buildString {
            append("URL: ").append(url)
            append("\nParams: ").append(requestJson)
            append("\nStatus: ").append(statusCode?.toString() ?: "n/a")
            append("\nResponse: ").append(responseJson.ifBlank { "<empty>" })
            // The Error line is written only when errorMessage holds non-blank text; null or whitespace
            // leaves it out.
            if (!errorMessage.isNullOrBlank()) {
                append("\nError: ").append(errorMessage)
            }
        }
    }
}
