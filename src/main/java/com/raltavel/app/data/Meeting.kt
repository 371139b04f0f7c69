/*
 * Read-only record of one meeting, with its identity, the person's names, timing, state and
 * content strings; the data class supplies equality and copy.
 */
package com.raltavel.app.data

/**
 * lastSeenMs and totalMicro are nullable, so callers must handle their absence, while pieces and
 * secured are always set.
 */
data class Meeting(
    val id: String,
    val kind: String,
    val source: String,
    val person: String,
    val contact: String,
    val firstName: String,
    val lastName: String,
    val startedAt: String,
    val durationSeconds: Long,
    val state: String,
    val variant: String,
    val category: String,
    val subject: String,
    val title: String,
    val lastSeenMs: Long?,
    val pieces: Int,
    val secured: Boolean,
    val totalMicro: Long?,
)
