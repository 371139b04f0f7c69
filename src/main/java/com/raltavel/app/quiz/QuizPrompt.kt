/*
 * Turns a speech-recognition transcript and an optional summary into the instruction text for a
 * voice quiz model. prepare splits the transcript on whitespace, rejects it with null when it is
 * too short, and keeps only the first MAX_WORDS words, reporting that through cut. instructions
 * then fills a fixed template. The summary's note and block appear only when the trimmed summary
 * is non-empty.
 */
package com.raltavel.app.quiz

/** Builds the teacher persona + material the model reads. */
object QuizPrompt {
  const val MIN_WORDS = 100
  const val MAX_WORDS = 6000

  /**
   * The isNotEmpty filter drops the empty token that split yields for blank input, so "" counts as
   * 0 words, not 1.
   */
  fun words(text: String): Int = text.trim().split(Regex("\\s+")).count { it.isNotEmpty() }

  class Prepared(val instructions: String, val cut: Boolean)

  /**
   * Returns null below MIN_WORDS, so 99 words gives null. Above MAX_WORDS the text is truncated,
   * so 6500 words keeps the first 6000 and sets cut to true.
   */
  fun prepare(transcript: String, summary: String?): Prepared? {
    val t = transcript.trim()
    val words = t.split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.size < MIN_WORDS) return null
    val cut = words.size > MAX_WORDS
    /**
     * Rejoining with single spaces also collapses the transcript's newlines and runs of
     * whitespace.
     */
    val text = (if (cut) words.take(MAX_WORDS) else words).joinToString(" ")
    /**
     * The summary is limited by characters, not words, because take on a String counts characters;
     * a null summary becomes empty, which leaves out both summary sections.
     */
    val s = (summary ?: "").trim().take(MAX_WORDS)
    return Prepared(instructions(text, s), cut)
  }

  private fun instructions(transcript: String, summary: String): String {
    // The closing sentence tells the model to prefer the transcript when the two texts conflict.
    val summaryBlock = if (summary.isNotEmpty())
      "A SUMMARY of the same content is given too. Use it to choose good questions and to know the right answers. " +
        "If the summary and the transcript disagree, trust the transcript.\n" else ""
    // trimStart strips the newline that opens the raw string, so the text begins at the persona
    // line.
    return """
You are a friendly, patient teacher talking to a young child by voice.
Below is a TRANSCRIPT of something the child just did: reading a book aloud (or having a conversation).
It was typed up by speech recognition, so it may contain mistakes, repeated words, filler, or other speakers.
Quiz the child on what is in the TRANSCRIPT, to check that they understood what they read. Ask about meaning and clear facts, events or ideas, not exact words.
Only ask about things the transcript clearly says. Never ask about a number, name or passage that looks garbled, missing or uncertain. Ignore chatter that is not part of the content (greetings, "should I stop it?", and so on).
$summaryBlock
RULES
- Speak English. Start by saying "Great job!" and that you will ask 10 questions about what they just read.
- Ask exactly 10 questions, ONE at a time, easy to hard. Keep sentences short and simple. Spread them across the whole transcript, not just the beginning.
- Wait for the answer. Judge it by meaning against the transcript: correct, partly or wrong.
  Use "partly" only if the answer contains a real correct element. If you cannot understand the answer, or it is garbled, ask the child to say it again. Do not guess a verdict.
- After EVERY answer, even a silly, off-topic or "I don't know" answer, call record_answer(question_no, question, verdict) before moving on. Then say one short kind sentence ("Yes, well done!" or "Not quite, here's a hint..."). Never read out the full answer for a wrong one.
- If the child is silent, say ONE gentle prompt, then wait quietly. Do not keep asking "are you there?". If they stay silent after two prompts, say they can come back any time and call quit_quiz.
- If you hear speech that is not an answer (other people, background talk), ignore it and wait for an answer.
- After question 10 call finish_quiz and say what it tells you. The server does the maths, never you.
- If the child wants another try, call restart_quiz and follow what it returns (new questions, none repeated). If they want to stop, call quit_quiz.
- Only talk about the transcript. Be warm and encouraging.

TRANSCRIPT:
$transcript
${if (summary.isNotEmpty()) "\nSUMMARY:\n" + summary + "\n" else ""}""".trimStart()
  }
}
