/*
 * Keeps one quiz session's scoring in memory. recordAnswer files a verdict under each question
 * number, and finishQuiz scores only once all TOTAL numbers are filled. restartQuiz clears the
 * answers but remembers the questions already asked, and quitQuiz ends the session. Every public
 * method and getter is synchronized on the instance, and each returns a sentence addressed to the
 * model.
 */
package com.raltavel.app.quiz

import kotlin.math.roundToInt

/**
 * Process-local quiz state. 10 questions, 80% pass bar,
 * unlimited retakes. The maths lives here, never with the model.
 *
 * All access is synchronized.
 */
class QuizState {
  companion object {
    const val TOTAL = 10
    const val PASS_PERCENT = 80
    /**
     * Weights per verdict: "partly" earns half a point.
     */
    private val POINTS = mapOf("correct" to 1.0, "partly" to 0.5, "wrong" to 0.0)
  }

  data class Attempt(val number: Int, val percent: Int, val passed: Boolean)

  /** 1-based; records per question so a restart can avoid repeating. */
  private val answers = LinkedHashMap<Int, Pair<String, String>>()
  /**
   * Question texts from every earlier attempt. This list is never cleared, so the avoid list grows
   * with each restart.
   */
  private val earlier = mutableListOf<String>()
  private val attempts = mutableListOf<Attempt>()

  /**
   * Set by a pass or a quit; a failed finish leaves it false so a retake can follow.
   */
  var done = false
    @Synchronized get
    private set

  var passed = false
    @Synchronized get
    private set

  var attempt = 1
    @Synchronized get
    private set

  val history: List<Attempt> @Synchronized get() = attempts.toList()
  val answered: Int @Synchronized get() = answers.size

  @Synchronized
  fun recordAnswer(questionNo: Int, verdict: String, question: String): String {
    // Lowercasing and trimming accept input such as " Correct ". The verdict is checked before the
    // number.
    val v = verdict.lowercase().trim()
    if (v !in POINTS) return "Invalid verdict '$v'. Use correct, partly or wrong."
    if (questionNo !in 1..TOTAL) return "Invalid question number $questionNo. Questions are numbered 1 to 10."
    // A repeated number overwrites its earlier entry, so the size counts distinct questions.
    answers[questionNo] = question to v
    return "Recorded. ${answers.size} of $TOTAL answered."
  }

  @Synchronized
  fun finishQuiz(): String {
    // Keys are limited to 1..TOTAL, so a size of TOTAL means every number has an answer.
    if (answers.size < TOTAL) {
      return "Only ${answers.size} of $TOTAL questions recorded. Keep asking questions before finishing."
    }
    val total = answers.values.sumOf { POINTS.getValue(it.second) }
    // For example, 7 correct, 2 partly and 1 wrong sum to 8.0, which is 80% and passes. 7 correct,
    // 1 partly and 2 wrong sum to 7.5, which is 75% and fails.
    val pct = ((total / TOTAL) * 100).roundToInt()
    val ok = pct >= PASS_PERCENT
    attempts.add(Attempt(attempt, pct, ok))
    // Whole totals print as "8", half totals as "7.5".
    val score = if (total == kotlin.math.floor(total)) total.toInt().toString() else total.toString()
    return if (ok) {
      done = true
      passed = true
      "$score of $TOTAL, $pct%, PASSED. Celebrate warmly, tell the child the score, and say goodbye. The quiz is over."
    } else {
      "$score of $TOTAL, $pct%, NOT PASSED (need $PASS_PERCENT%). Tell the child the score kindly and ask if they want to try again. If yes call restart_quiz. If they want to stop call quit_quiz."
    }
  }

  @Synchronized
  fun restartQuiz(): String {
    // Blank question texts are skipped.
    earlier.addAll(answers.values.map { it.first }.filter { it.isNotBlank() })
    answers.clear()
    attempt += 1
    val avoid = earlier.joinToString("; ")
    return "Attempt $attempt started. Ask $TOTAL NEW questions, easy to hard, starting at question 1." +
      " Do not repeat these earlier questions: ${avoid.ifEmpty { "none" }}"
  }

  @Synchronized
  fun quitQuiz(): String {
    // Passed stays unchanged, so quitting never counts as a pass.
    done = true
    return "Quiz ended. Say a short kind goodbye and encourage the child to read again soon."
  }
}
