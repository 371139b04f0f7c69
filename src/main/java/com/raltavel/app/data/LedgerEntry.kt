/*
 * Read-only record of one entry with string kind, Long amount, note, atMs time and reference.
 */
package com.raltavel.app.data

data class LedgerEntry(
    val kind: String,
    val amountMicro: Long,
    val note: String,
    val atMs: Long,
    val ref: String,
)
