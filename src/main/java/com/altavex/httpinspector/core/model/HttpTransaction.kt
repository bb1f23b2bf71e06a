package com.altavex.httpinspector.core.model

/**
 * One captured HTTP call. A pending call has no status code, duration or error yet; it is recorded
 * again under the same id when it completes.
 */
public data class HttpTransaction(
    val id: Long,
    val method: String,
    val url: String,
    // Epoch milliseconds.
    val requestStartedAt: Long,
    val statusCode: Int? = null,
    val durationMs: Long? = null,
    val error: String? = null,
    val requestHeaders: List<HttpHeader> = emptyList(),
    val requestBody: String? = null,
    val requestContentType: String? = null,
    val requestBodyOmittedReason: String? = null,
    val responseHeaders: List<HttpHeader> = emptyList(),
    val responseBody: String? = null,
    val responseContentType: String? = null,
    val responseBodyOmittedReason: String? = null,
)
