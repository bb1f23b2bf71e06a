/*
 * Formats durations and start times as display text.
 */
package com.altavex.httpinspector.core.presentation

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

public object HttpInspectorFormatting {
    /**
     * Shows only hours, minutes and seconds on a 24-hour clock, so 1:05:07 PM reads 13:05:07.
     */
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

    /** "-" stands for a call that has no duration yet. */
    public fun formatDuration(durationMs: Long?): String = durationMs?.let { "$it ms" } ?: "-"

    public fun formatTimestamp(epochMillis: Long): String =
        timeFormatter.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))
}
