/*
 * Maps a status code and an error flag to one display category.
 */
package com.altavex.httpinspector.core.presentation

public enum class HttpStatusCategory {
    SUCCESS,
    REDIRECT,
    CLIENT_ERROR,
    SERVER_ERROR,
    FAILED,
    PENDING,
    ;

    public companion object {
        /** A status code always wins; without one, an error means FAILED and no error PENDING. */
        public fun from(statusCode: Int?, hasError: Boolean): HttpStatusCategory = when {
            statusCode == null -> if (hasError) FAILED else PENDING
            // Ranges are tested from the highest down, so each branch needs only a lower bound:
            // 404 is CLIENT_ERROR, and any code under 300 is SUCCESS.
            statusCode >= 500 -> SERVER_ERROR
            statusCode >= 400 -> CLIENT_ERROR
            statusCode >= 300 -> REDIRECT
            else -> SUCCESS
        }
    }
}
