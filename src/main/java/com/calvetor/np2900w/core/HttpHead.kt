package com.calvetor.np2900w.core

class HttpHead(
    val statusCode: Int,
    val reason: String,
    /** Lowercased header name → value; a repeated header keeps its last value. */
    val headers: Map<String, String>,
) {
    val isFinal: Boolean get() = statusCode >= 200
    val contentLength: Long? get() = headers["content-length"]?.trim()?.toLongOrNull()
    val chunked: Boolean get() = headers["transfer-encoding"]?.contains("chunked", ignoreCase = true) == true
}
