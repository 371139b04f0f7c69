package com.raltavel.app.quiz

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import org.json.JSONObject

/** A spoken quiz: a realtime voice session with the speech-model service, scored by [QuizState]. */
class VoiceQuiz(private val http: OkHttpClient) {
    enum class Phase { Idle, Connecting, Teacher, Listening, Finished, Failed }

    class Line(val teacher: Boolean, val text: String)

    data class Ui(
        val phase: Phase = Phase.Idle,
        val lines: List<Line> = emptyList(),
        val attempt: Int = 1,
        val answered: Int = 0,
        val attempts: List<QuizState.Attempt> = emptyList(),
        val passed: Boolean = false,
        val error: String = "",
    )

    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    fun setOnEnd(cb: () -> Unit): Unit = TODO("issue: Test yourself: the spoken quiz (VoiceQuiz driving QuizState)")
    fun start(secret: String, instructions: String): Unit = TODO("issue: Test yourself: the spoken quiz (VoiceQuiz driving QuizState)")
    fun stop() {}
    fun usageJson(): JSONObject = TODO("issue: Test yourself: the spoken quiz (VoiceQuiz driving QuizState)")
}
