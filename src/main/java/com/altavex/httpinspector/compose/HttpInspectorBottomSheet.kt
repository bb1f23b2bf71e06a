/*
 * Shows captured HTTP transactions in a modal bottom sheet, with a list view and a detail view for
 * one transaction. The inspector's transaction flow is collected into state. Tapping a row stores
 * that transaction's id, and the detail view is rebuilt from the live list on each recomposition.
 * The header switches back to the list by clearing the id, and starts the inspector's clear call
 * in a coroutine. The detail view turns each part of a transaction into plain text with
 * formatHeaders and formatBody, and shows it in selectable sections.
 */
package com.altavex.httpinspector.compose

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.altavex.httpinspector.core.HttpInspector
import com.altavex.httpinspector.core.model.HttpHeader
import com.altavex.httpinspector.core.model.HttpTransaction
import com.altavex.httpinspector.core.presentation.HttpInspectorFormatting
import com.altavex.httpinspector.core.presentation.HttpStatusCategory
import com.altavex.httpinspector.core.presentation.JsonPretty
import kotlinx.coroutines.launch

/**
 * Shows nothing while visible is false. When visible, it hosts a full-height sheet that reports
 * dismissal through onDismissRequest and leaves it to the caller to set visible to false.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
public fun HttpInspectorBottomSheet(
    inspector: HttpInspector,
    visible: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This returns before any remember call, so hiding the sheet drops the sheet state and
    // selectedId. Reopening it starts again on the list.
    if (!visible) return

    // With skipPartiallyExpanded set, the sheet opens straight to full height and has no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // The initial emptyList means the first frame shows the empty-list message until the flow
    // emits. Collection pauses while the lifecycle is below STARTED.
    val transactions by inspector.observeTransactions().collectAsStateWithLifecycle(emptyList())
    // rememberSaveable keeps the chosen id across configuration changes while the sheet stays
    // composed.
    var selectedId by rememberSaveable { mutableStateOf<Long?>(null) }
    // The detail is looked up in the live list on every recomposition. If that transaction leaves
    // the list, for example after Clear, selected turns null and the list shows again, even though
    // selectedId still holds the old id. So Clear passes the shown transaction's id, not selectedId.
    val selected = selectedId?.let { id -> transactions.firstOrNull { it.id == id } }

    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier.fillMaxWidth(),
        sheetState = sheetState,
        shape = RoundedCornerShape(6),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 240.dp, max = 720.dp)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The clear coroutine runs in the composition's scope, so it is cancelled if the sheet
            // leaves composition. From the list view, selected is null, so null is passed.
            Header(
                showBack = selected != null,
                onBack = { selectedId = null },
                onClear = { scope.launch { inspector.clearHttpInspector(selected?.id) } },
            )

            // A null selected covers two cases: nothing was chosen, or the chosen transaction is
            // no longer in the list.
            if (selected == null) {
                TransactionList(transactions, onTransactionClick = { selectedId = it.id })
            } else {
                TransactionDetail(transaction = selected)
            }
        }
    }
}

/**
 * Lays out the title row: an optional Back button and the title on the left, and the Clear button
 * on the right.
 */
@Composable
private fun Header(
    showBack: Boolean,
    onBack: () -> Unit,
    onClear: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Back appears only in the detail view, where it returns to the list.
            if (showBack) {
                TextButton(onClick = onBack) {
                    Text("Back")
                }
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(
                text = "HTTP Inspector",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Button(onClick = onClear) {
            Text("Clear")
        }
    }
}

@Composable
private fun TransactionList(
    transactions: List<HttpTransaction>,
    onTransactionClick: (HttpTransaction) -> Unit,
) {
    // Returns early so that no LazyColumn is composed for an empty list.
    if (transactions.isEmpty()) {
        Text(
            text = "No requests captured yet.",
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 48.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keying rows by id keeps each row's identity when new transactions shift positions. Ids
        // must be unique, because a LazyColumn rejects duplicate keys.
        items(transactions, key = { it.id }) { transaction ->
            TransactionRow(transaction, onClick = { onTransactionClick(transaction) })
        }
    }
}

/**
 * Draws one clickable summary row: a status badge, the method and URL on one line, then the
 * duration and start time.
 */
@Composable
private fun TransactionRow(
    transaction: HttpTransaction,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The category depends on both the status code and whether an error was recorded.
        StatusBadge(
            code = transaction.statusCode,
            category = HttpStatusCategory.from(
                statusCode = transaction.statusCode,
                hasError = transaction.error != null,
            ),
        )
        // weight(1f) gives the text column the width left after the badge, so long URLs are cut
        // off with an ellipsis instead of pushing the badge aside.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "${transaction.method} ${transaction.url}",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = "${HttpInspectorFormatting.formatDuration(transaction.durationMs)}  ${HttpInspectorFormatting.formatTimestamp(transaction.requestStartedAt)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun StatusBadge(
    code: Int?,
    category: HttpStatusCategory,
    modifier: Modifier = Modifier,
) {
    // The when covers all six categories with no else branch, so adding a category will not
    // compile until it gets a colour here.
    val color: Color = when (category) {
        HttpStatusCategory.SUCCESS -> Color(0xFF1B873F)
        HttpStatusCategory.REDIRECT -> Color(0xFF1565C0)
        HttpStatusCategory.CLIENT_ERROR -> Color(0xFFC62828)
        HttpStatusCategory.SERVER_ERROR -> Color(0xFF8E24AA)
        HttpStatusCategory.FAILED -> Color(0xFF6D4C41)
        HttpStatusCategory.PENDING -> Color(0xFF757575)
    }

    // A known code always wins. For example, 404 shows "404", a null code with FAILED shows "ERR",
    // and a null code in any other category shows "...".
    val label = code?.toString() ?: if (category == HttpStatusCategory.FAILED) "ERR" else "..."

    Text(
        text = label,
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(color)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Builds the scrollable text view for one transaction. Its Overview, header and body sections
 * always appear, and the Error section appears only when an error exists.
 */
@Composable
private fun TransactionDetail(
    transaction: HttpTransaction,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        DetailSection(
            title = "Overview",
            value = buildString {
                append(transaction.method).append(' ').append(transaction.url).append('\n')
                // The fallback follows the same rule as the badge. A null status with an error
                // gives "Failed", and a null status without one gives "Pending".
                append("Status: ").append(
                    transaction.statusCode?.toString()
                        ?: if (transaction.error != null) "Failed" else "Pending",
                ).append('\n')
                append("Duration: ")
                    .append(
                        HttpInspectorFormatting.formatDuration(transaction.durationMs),
                    ).append('\n')
                append("Started: ")
                    .append(
                        HttpInspectorFormatting.formatTimestamp(transaction.requestStartedAt),
                    )
            },
        )
        DetailSection("Request headers", formatHeaders(transaction.requestHeaders))
        DetailSection(
            "Request body",
            formatBody(
                transaction.requestBody,
                transaction.requestContentType,
                transaction.requestBodyOmittedReason
            ),
        )
        DetailSection("Response headers", formatHeaders(transaction.responseHeaders))
        DetailSection(
            "Response body",
            formatBody(
                transaction.responseBody,
                transaction.responseContentType,
                transaction.responseBodyOmittedReason
            ),
        )
        // The Error section is added only when error is non-null. Every other section is always
        // present, even if it only shows "-".
        transaction.error?.let { DetailSection("Error", it) }
    }
}

/**
 * Only the value text sits inside SelectionContainer, so users can select and copy it but not the
 * title.
 */
@Composable
private fun DetailSection(
    title: String,
    value: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        SelectionContainer {
            Text(
                text = value,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Returns "-" for an empty list. Otherwise each header goes on its own line in list order, and
 * repeated names are kept, for example "Accept: a\nAccept: b".
 */
private fun formatHeaders(headers: List<HttpHeader>): String =
    if (headers.isEmpty()) "-" else headers.joinToString(separator = "\n") { "${it.name}: ${it.value}" }

/**
 * Checks run in a fixed order: omitted first, then null, then JSON, then raw text. So a body with
 * an omittedReason still prints only "Omitted: reason".
 */
private fun formatBody(
    body: String?,
    contentType: String?,
    omittedReason: String?,
): String {
    return when {
        omittedReason != null -> "Omitted: $omittedReason"
        body == null -> "-"
        // Whether to pretty-print depends on the content type passed to looksLikeJson, not on what
        // the body text looks like.
        JsonPretty.looksLikeJson(contentType) -> JsonPretty.pretty(body)
        else -> body
    }
}
