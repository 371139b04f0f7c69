package com.raltavel.app.record

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context

/**
 * Local voice-activity detector (Silero VAD, bundled in assets), run
 * through ONNX Runtime. Everything here degrades rather than crashes.
 */
class SileroVad private constructor(
    private val env: OrtEnvironment,
    private val session: OrtSession,
) {
    private val WINDOW = 512          // samples per inference at 16 kHz
    private val CONTEXT = 64          // tail carried across inferences
    private var state = Array(2) { Array(1) { FloatArray(128) } }
    private var context = FloatArray(CONTEXT)
    private val buffer = FloatArray(WINDOW)
    private var filled = 0
    private var last = 0f

    /**
     * Feeds PCM16 samples (continuously across calls) and returns the
     * most recent speech probability once every 32 ms of accumulated
     * audio. Returns the previous value when a block is still partial
     * (0 before any inference ran), and 1 when an inference fails.
     */
    fun speechProbability(samples: ShortArray, count: Int): Float {
        // -1 marks that no window completed, since probabilities are never negative.
        var newest = -1f
        for (i in 0 until count) {
            // Scales PCM16 to [-1, 1): -32768 becomes -1.0 and 32767 about 0.99997.
            buffer[filled++] = samples[i] / 32768f
            if (filled == WINDOW) {
                filled = 0
                // Several full windows in one call keep the highest probability. On failure, 1
                // means speech is assumed, and the rest of this call's samples are dropped.
                newest = maxOf(newest, try { run() } catch (e: Throwable) { return 1f })
            }
        }
        if (newest >= 0f) last = newest
        return last
    }

    private fun run(): Float {
        // Model input is [context (last 64 of the previous window) |
        // current 512-sample window].
        val input = FloatArray(CONTEXT + WINDOW)
        System.arraycopy(context, 0, input, 0, CONTEXT)
        System.arraycopy(buffer, 0, input, CONTEXT, WINDOW)
        // Keeps input[512..575], the last 64 samples of this window, as the next context. This
        // happens before inference, so it advances even when inference fails.
        System.arraycopy(input, WINDOW, context, 0, CONTEXT)

        val tensors = HashMap<String, OnnxTensor>()
        try {
            tensors["input"] = OnnxTensor.createTensor(env, arrayOf(input))
            tensors["state"] = OnnxTensor.createTensor(env, state)
            tensors["sr"] = OnnxTensor.createTensor(env, longArrayOf(16_000L))
            session.run(tensors).use { result ->
                @Suppress("UNCHECKED_CAST")
                val prob = (result[0].value as Array<FloatArray>)[0][0]
                @Suppress("UNCHECKED_CAST")
                state = result[1].value as Array<Array<FloatArray>>
                return prob
            }
        } finally {
            // Closes whichever tensors were created, even when creation or the run throws.
            for (tensor in tensors.values) tensor.close()
        }
    }

    fun close() {
        runCatching { session.close() }
    }

    companion object {
        /** Null when the model asset or the ONNX runtime cannot be loaded. */
        fun create(context: Context): SileroVad? = runCatching {
            val model = context.assets.open("silero_vad.onnx").use { it.readBytes() }
            val env = OrtEnvironment.getEnvironment()
            val options = OrtSession.SessionOptions().apply {
                setIntraOpNumThreads(1)
                setInterOpNumThreads(1)
            }
            SileroVad(env, env.createSession(model, options))
        }.getOrNull()
    }
}
