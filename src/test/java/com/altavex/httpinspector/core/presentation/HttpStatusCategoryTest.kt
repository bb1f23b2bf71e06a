/*
 * Checks HttpStatusCategory.from at the edges of each status range and for both cases where the
 * code is null.
 */
package com.altavex.httpinspector.core.presentation

import com.altavex.httpinspector.core.presentation.HttpStatusCategory.CLIENT_ERROR
import com.altavex.httpinspector.core.presentation.HttpStatusCategory.FAILED
import com.altavex.httpinspector.core.presentation.HttpStatusCategory.PENDING
import com.altavex.httpinspector.core.presentation.HttpStatusCategory.REDIRECT
import com.altavex.httpinspector.core.presentation.HttpStatusCategory.SERVER_ERROR
import com.altavex.httpinspector.core.presentation.HttpStatusCategory.SUCCESS
import org.junit.Assert.assertEquals
import org.junit.Test

class HttpStatusCategoryTest {
    @Test
    fun aCodeWinsOverAnErrorAndEachRangeStartsAtItsHundred() {
        // Each pair of neighbours marks where a range begins: 299 and 300 split SUCCESS from
        // REDIRECT, and 499 and 500 split CLIENT_ERROR from SERVER_ERROR.
        val cases = mapOf(
            299 to SUCCESS, 300 to REDIRECT, 399 to REDIRECT, 400 to CLIENT_ERROR,
            499 to CLIENT_ERROR, 500 to SERVER_ERROR,
        )
        // hasError is true for every code, so these cases also show that a status code outranks an
        // error.
        cases.forEach { (code, category) -> assertEquals(category, HttpStatusCategory.from(code, hasError = true)) }
        assertEquals(FAILED, HttpStatusCategory.from(null, hasError = true))
        assertEquals(PENDING, HttpStatusCategory.from(null, hasError = false))
    }
}
