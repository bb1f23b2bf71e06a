/*
 * Holds one HTTP header as a name and its value.
 */
package com.altavex.httpinspector.core.model

public data class HttpHeader(
    val name: String,
    val value: String,
)
