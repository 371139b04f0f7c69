/*
 * Two internal tab choices, declared in order: Record, Join.
 */
package com.raltavel.app.ui

internal enum class Tab { Record, Join }
