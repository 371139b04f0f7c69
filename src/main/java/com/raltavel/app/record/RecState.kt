/*
 * Models a recording's stages as a sealed hierarchy, so a when over it can be exhaustive;
 * Recording, Finishing and Failed carry data, while the other stages are singleton objects.
 */
package com.raltavel.app.record

sealed class RecState {
    object Idle : RecState()
    object Starting : RecState()
    /**
     * Only the first eight fields lack defaults, so every construction must supply them.
     */
    data class Recording(
        val seconds: Int,
        val level: Float,
        val finals: List<String>,
        val partial: String,
        val savedBytes: Long,
        val live: Boolean,
        val note: String,
        val stopped: Boolean,
        val video: Boolean = false,
        val skip: Boolean = false,
        val quiet: Boolean = false,
        val online: Boolean = true,
        val lastPingOkAt: Long = 0L,
        val waiting: Int = 0,
        val sentPieces: Int = 0,
        val talkSeconds: Int = 0,
        val cutSeconds: Int = 0,
    ) : RecState()
    data class Finishing(val step: String) : RecState()
    object Finished : RecState()
    data class Failed(val title: String, val text: String) : RecState()
    object NothingHeard : RecState()
}
