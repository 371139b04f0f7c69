/*
 * Three internal steps, declared in order: Email, Code, Details.
 */
package com.raltavel.app.ui

internal enum class Step { Email, Code, Details }
