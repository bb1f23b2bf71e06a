/*
 * Keeps the captured HTTP transactions in a MutableStateFlow list that observers collect. New ids
 * go on top and known ids are replaced where they sit. Every change goes through update, so record
 * and clear calls that overlap each apply to the latest list instead of overwriting one another.
 */
package com.altavex.httpinspector.core

import com.altavex.httpinspector.core.model.HttpTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The in-memory store that an app records its HTTP transactions into, newest first. */
public class HttpInspector {
    private val transactions = MutableStateFlow<List<HttpTransaction>>(emptyList())

    // One read-only view: the sheet calls observeTransactions on every recomposition, and a new
    // flow instance would restart its collector each time.
    private val readOnlyTransactions = transactions.asStateFlow()

    public fun observeTransactions(): Flow<List<HttpTransaction>> = readOnlyTransactions

    /**
     * Adds the transaction on top, or replaces in place the one with the same id, so that a pending
     * call keeps its row when it completes and ids stay unique for the list keys.
     */
    public fun record(transaction: HttpTransaction) {
        transactions.update { current ->
            val index = current.indexOfFirst { it.id == transaction.id }
            if (index < 0) {
                listOf(transaction) + current
            } else {
                // A copy is edited so that a new list is emitted, and the replaced row keeps its
                // position.
                current.toMutableList().also { it[index] = transaction }
            }
        }
    }

    /** Removes the transaction with this id, or every transaction when id is null. */
    public suspend fun clearHttpInspector(id: Long?) {
        transactions.update { current -> if (id == null) emptyList() else current.filter { it.id != id } }
    }
}
