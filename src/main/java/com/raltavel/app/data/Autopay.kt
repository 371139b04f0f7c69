package com.raltavel.app.data

/** The account's automatic top-up settings, as [DashApi.autopayOf] reads them. */
data class Autopay(
    val available: Boolean,
    val enabled: Boolean,
    val amountUsd: Int,
    val thresholdUsd: Int,
    val capMonth: Int,
    val hasCard: Boolean,
    val usedThisMonth: Int,
    val amounts: List<Int>,
)
