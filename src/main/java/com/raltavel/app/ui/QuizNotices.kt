/*
 * Holds the notice shown before a quiz begins: a title, then three bullet lines passed to Muted
 * about the microphone, where the reading text is sent, and how the quiz is billed.
 */
package com.raltavel.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object QuizNotices {
    /**
     * Stored as a composable lambda value, so callers can invoke it as beforeStartNotice() or pass
     * it on as content, and internal limits it to this module.
     */
    internal val beforeStartNotice: @Composable () -> Unit = {
        Text(text = "Before you start", style = MaterialTheme.typography.titleMedium)
        Muted("• The microphone is on during the quiz. Find a quiet place, and wait for the teacher to finish speaking before you answer.")
        Muted("• The text of this reading (decrypted on this phone) is sent to OpenAI for this one conversation, over a secure connection. The iNote servers do not see it. A child should start this with a parent.")
        Muted("• Each quiz is billed to your credit by what it uses (the voice provider's cost plus the service margin). A small minimum is charged when you start, and the charge shows in your credit history.")
    }
}
