/*
 * Drives the inspector bottom sheet through the Compose test rule against a real HttpInspector.
 * Each test records transactions, calls show to compose the sheet, and reads the rows back as
 * their merged text. The visible flag is Compose state: onDismissRequest sets it to false and
 * tests set it back to true, while dismissals counts those requests. Every transaction starts at
 * the same instant, so each row's time reads 09:05:07.
 */
package com.altavex.httpinspector.compose

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.altavex.httpinspector.core.HttpInspector
import com.altavex.httpinspector.core.model.HttpHeader
import com.altavex.httpinspector.core.model.HttpTransaction
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class HttpInspectorBottomSheetTest {
    @get:Rule
    val rule = createComposeRule()

    private val inspector = HttpInspector()
    /**
     * This is Compose state, so setting it from a test recomposes the sheet as if the caller had
     * shown or hidden it.
     */
    private var visible by mutableStateOf(true)
    private var dismissals = 0

    // 09:05:07 in the default time zone, the one the sheet formats in.
    private val started = LocalDateTime.of(2026, 3, 4, 9, 5, 7).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Only the id and url vary here, and each test adds a status, duration or error with copy.
     */
    private fun transaction(id: Long) =
        HttpTransaction(id = id, method = "GET", url = "https://api.test/$id", requestStartedAt = started)

    private fun show() = rule.setContent {
        MaterialTheme {
            HttpInspectorBottomSheet(inspector, visible, onDismissRequest = { dismissals++; visible = false })
        }
    }

    /**
     * Counts the nodes whose text matches exactly, unless substring is set; a count of 0 asserts
     * that the text is absent.
     */
    private fun assertShown(text: String, count: Int = 1, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).assertCountEquals(count)

    // Each row merges its badge, "METHOD URL" and "duration  start time" into one clickable node.
    private fun rows() = rule.onAllNodesWithText("https://", substring = true).fetchSemanticsNodes()
        .map { node -> node.config[SemanticsProperties.Text].map { it.text } }

    @Test
    fun listShowsEachTransactionWithItsBadgeNewestFirst() {
        // Covers each badge: 204 with a duration, an error alone gives ERR, neither gives "...",
        // and 503 with an error still shows its code.
        inspector.record(transaction(1).copy(statusCode = 204, durationMs = 12))
        inspector.record(transaction(2).copy(error = "timeout"))
        inspector.record(transaction(3))
        inspector.record(transaction(4).copy(statusCode = 503, error = "unavailable"))
        // Everything is recorded before show, so the first composition already has four rows, with
        // the last one recorded on top.
        show()
        assertShown("HTTP Inspector")
        assertEquals(
            listOf(
                listOf("503", "GET https://api.test/4", "-  09:05:07"),
                listOf("...", "GET https://api.test/3", "-  09:05:07"),
                listOf("ERR", "GET https://api.test/2", "-  09:05:07"),
                listOf("204", "GET https://api.test/1", "12 ms  09:05:07"),
            ),
            rows(),
        )
    }

    @Test
    fun emptyListSaysSo() {
        show()
        assertShown("No requests captured yet.")
    }

    @Test
    fun recordingWhileOpenAddsAndUpdatesRows() {
        show()
        inspector.record(transaction(1))
        // record only emits to the flow; waitForIdle lets the sheet collect it and recompose
        // before the rows are read.
        rule.waitForIdle()
        assertEquals(listOf(listOf("...", "GET https://api.test/1", "-  09:05:07")), rows())
        // The id is the same, so the pending row is replaced rather than joined by a second row.
        inspector.record(transaction(1).copy(statusCode = 200, durationMs = 5))
        rule.waitForIdle()
        assertEquals(listOf(listOf("200", "GET https://api.test/1", "5 ms  09:05:07")), rows())
    }

    @Test
    fun detailShowsEachSelectableSectionAndBackReturnsToTheList() {
        // The request type says json but its body does not parse, while the response type has
        // mixed case and does parse, so both outcomes of pretty printing appear.
        inspector.record(
            transaction(1).copy(
                method = "POST",
                statusCode = 201,
                durationMs = 40,
                requestHeaders = listOf(HttpHeader("Accept", "*/*"), HttpHeader("X-Id", "7")),
                requestBody = "{not json",
                requestContentType = "application/json",
                responseBody = """{"a":1,"b":[true]}""",
                responseContentType = "Application/Problem+JSON",
            ),
        )
        inspector.record(
            transaction(2).copy(
                error = "connection reset",
                requestBody = "a=1",
                requestContentType = "text/plain",
                responseBody = "large",
                responseBodyOmittedReason = "too large",
            ),
        )
        show()
        assertShown("Back", count = 0)
        rule.onNodeWithText("POST https://api.test/1").performClick()
        // The summary block is a single text node whose lines are joined by newlines.
        assertShown("POST https://api.test/1\nStatus: 201\nDuration: 40 ms\nStarted: 09:05:07")
        assertShown("Accept: */*\nX-Id: 7")
        // A selection shows its start and end handles; copying it is the platform's part.
        rule.onNodeWithText("Accept: */*\nX-Id: 7").performTouchInput { longClick(Offset(5f, centerY)) }
        // The handles carry no text, so they are matched by the name of a semantics key.
        val handle = SemanticsMatcher("a selection handle") { node -> node.config.any { it.key.name == "SelectionHandleInfo" } }
        rule.onAllNodes(handle).assertCountEquals(2)
        // Invalid JSON stays as it is; valid JSON is pretty-printed.
        assertShown("{not json")
        assertShown("{\n    \"a\": 1,\n    \"b\": [\n        true\n    ]\n}")
        // Transaction 1 has no response headers, so a single "-" stands for them, and with no
        // error there is no Error section.
        assertShown("-")
        assertShown("Error", count = 0)

        rule.onNodeWithText("Back").performClick()
        assertEquals(2, rows().size)
        rule.onNodeWithText("GET https://api.test/2").performClick()
        assertShown("GET https://api.test/2\nStatus: Failed\nDuration: -\nStarted: 09:05:07")
        // Neither header list is set here, so both show "-"; the "Duration: -" inside the summary
        // is not counted because matching is exact.
        assertShown("-", count = 2)
        assertShown("a=1")
        // The omitted reason takes the place of the body, so the recorded text "large" is not
        // shown.
        assertShown("Omitted: too large")
        assertShown("large", count = 0)
        assertShown("Error")
        assertShown("connection reset")
    }

    @Test
    fun clearRemovesTheShownTransactionThenEveryOne() {
        listOf(1L, 2L, 3L).forEach { inspector.record(transaction(it)) }
        show()
        rule.onNodeWithText("GET https://api.test/2").performClick()
        // From the detail view, Clear removes only transaction 2 and returns to the list; the next
        // Clear, given on the list, empties everything.
        rule.onNodeWithText("Clear").performClick()
        assertEquals(listOf("GET https://api.test/3", "GET https://api.test/1"), rows().map { it[1] })
        rule.onNodeWithText("Clear").performClick()
        assertShown("No requests captured yet.")
    }

    @Test
    fun swipeAndOutsideTapDismissAndReopeningStartsOnTheList() {
        inspector.record(transaction(1))
        show()
        // Swiping 400 pixels down from the title's centre must call onDismissRequest exactly once,
        // which hides the sheet.
        rule.onNodeWithText("HTTP Inspector").performTouchInput { swipeDown(startY = centerY, endY = centerY + 400f) }
        rule.waitForIdle()
        assertEquals(1, dismissals)
        assertShown("HTTP Inspector", count = 0)

        // The sheet is reopened through state alone, without calling show again.
        visible = true
        rule.onNodeWithText("GET https://api.test/1").performClick()
        assertShown("Status: Pending", substring = true)
        // The tap lands 10 pixels below the top of the node described as Close sheet, and it must
        // count as the second dismissal.
        rule.onNodeWithContentDescription("Close sheet").performTouchInput { click(Offset(centerX, 10f)) }
        rule.waitForIdle()
        assertEquals(2, dismissals)
        assertShown("HTTP Inspector", count = 0)

        // The detail view was showing when the sheet closed, yet it must reopen on the list with
        // its one row.
        visible = true
        rule.waitForIdle()
        assertEquals(1, rows().size)
    }
}
