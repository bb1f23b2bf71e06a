/*
 * Runs a desktop Compose window that fills an HttpInspector with five sample transactions and
 * opens the bottom sheet from a button. Recording happens once, before application starts, so the
 * list is already full when the sheet first shows. The visible flag is remembered state: the
 * button sets it to true and the sheet's onDismissRequest sets it to false.
 */
package com.altavex.httpinspector.example

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.altavex.httpinspector.compose.HttpInspectorBottomSheet
import com.altavex.httpinspector.core.HttpInspector
import com.altavex.httpinspector.core.model.HttpHeader
import com.altavex.httpinspector.core.model.HttpTransaction

/** Does a caller's part: records a few transactions and shows the sheet from a button. */
public fun main() {
    val inspector = HttpInspector()
    // Start times are offsets back from now of 9, 7, 5, 1 and 0 seconds, so the times follow
    // recording order; the list shows ids 5, 4, 3, 2, 1 from the top.
    val now = System.currentTimeMillis()
    // A JSON content type paired with a JSON body, which takes the pretty-printing path.
    inspector.record(
        HttpTransaction(
            id = 1, method = "GET", url = "https://api.example.com/users/7", requestStartedAt = now - 9_000,
            statusCode = 200, durationMs = 84,
            requestHeaders = listOf(HttpHeader("Accept", "application/json")),
            responseHeaders = listOf(HttpHeader("Content-Type", "application/json"), HttpHeader("Cache-Control", "no-cache")),
            responseBody = """{"id":7,"name":"Ada","roles":["admin","dev"]}""", responseContentType = "application/json",
        ),
    )
    // A 401 gives a CLIENT_ERROR row, and its text/plain type does not look like JSON.
    inspector.record(
        HttpTransaction(
            id = 2, method = "POST", url = "https://api.example.com/login", requestStartedAt = now - 7_000,
            statusCode = 401, durationMs = 132,
            requestBody = "user=ada&password=***", requestContentType = "application/x-www-form-urlencoded",
            responseBody = "Unauthorized", responseContentType = "text/plain",
        ),
    )
    // An error with no status code makes the category FAILED, even though a duration is set.
    inspector.record(
        HttpTransaction(
            id = 3, method = "GET", url = "https://unreachable.example.com/ping", requestStartedAt = now - 5_000,
            durationMs = 3_000, error = "java.net.UnknownHostException: unreachable.example.com",
        ),
    )
    // With no status, duration or error, this transaction stays PENDING.
    inspector.record(
        HttpTransaction(id = 4, method = "PUT", url = "https://api.example.com/upload", requestStartedAt = now - 1_000),
    )
    // Carries no body, only the reason the body was omitted.
    inspector.record(
        HttpTransaction(
            id = 5, method = "GET", url = "https://cdn.example.com/video.mp4", requestStartedAt = now,
            statusCode = 200, durationMs = 950, responseHeaders = listOf(HttpHeader("Content-Type", "video/mp4")),
            responseContentType = "video/mp4", responseBodyOmittedReason = "binary content",
        ),
    )

    application {
        Window(onCloseRequest = ::exitApplication, title = "HTTP Inspector example") {
            MaterialTheme {
                var visible by remember { mutableStateOf(false) }
                Surface(Modifier.fillMaxSize()) {
                    Box(contentAlignment = Alignment.Center) {
                        Button(onClick = { visible = true }) {
                            Text("Show HTTP Inspector")
                        }
                    }
                }
                // Always composed after the Surface inside MaterialTheme; visible decides whether
                // the sheet shows.
                HttpInspectorBottomSheet(inspector, visible, onDismissRequest = { visible = false })
            }
        }
    }
}
