/*
 * Read-only value grouping a balance, top-up flags, integer packages and a list of LedgerEntry
 * records.
 */
package com.raltavel.app.data

data class Ledger(
    val balanceMicro: Long,
    val lowMicro: Long,
    val topupEnabled: Boolean,
    val topupTest: Boolean,
    val packages: List<Int>,
    val entries: List<LedgerEntry>,
    val creditRequired: Boolean,
)
