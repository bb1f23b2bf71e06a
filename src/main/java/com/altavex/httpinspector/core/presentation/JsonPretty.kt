/*
 * Decides from a content type whether a body is JSON, and re-indents it if it is.
 */
package com.altavex.httpinspector.core.presentation

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

public object JsonPretty {
    private val json = Json { prettyPrint = true }

    public fun looksLikeJson(contentType: String?): Boolean =
        contentType?.contains("json", ignoreCase = true) == true

    /** A body that does not parse as JSON is given back unchanged. */
    public fun pretty(body: String): String = try {
        json.encodeToString(json.parseToJsonElement(body))
    } catch (e: SerializationException) {
        body
    }
}
