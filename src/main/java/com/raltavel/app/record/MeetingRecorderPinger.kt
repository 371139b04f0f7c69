package com.raltavel.app.record

/** Finishes the recording from the pinger. */
internal suspend fun MeetingRecorder.runFinish() {
    // Only calls finish(), so finishing from the pinger takes no extra steps.
    finish()
}
