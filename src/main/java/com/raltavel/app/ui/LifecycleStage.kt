package com.raltavel.app.ui

// ---------------------------------------------------------------------------
// Lifecycle stage model
// ---------------------------------------------------------------------------

class LifecycleStage(val label: String, val start: Long?, val end: Long?)
