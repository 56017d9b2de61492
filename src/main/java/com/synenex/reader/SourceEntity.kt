/*
 * Holds one source's settings and polling state as an immutable value, so any update means
 * building a new instance, for example with copy.
 */
package com.synenex.reader

/**
 * Only id, name and url must be given; the other fields default, with a 3600-second minimum
 * interval and empty strings for the polling fields.
 */
data class SourceEntity(
    val id: String,
    val name: String,
    val url: String,
    val type: String = "feed",
    val topic: String = "auto",
    val language: String = "unknown",
    val enabled: Boolean = true,
    val builtIn: Boolean = false,
    val minIntervalSeconds: Long = 3600,
    val query: String = "",
    val lastPolledAt: String = "",
    val lastSuccessAt: String = "",
    val lastError: String = "",
    val etag: String = "",
    val lastModified: String = "",
    val subfield: String = ""
)
