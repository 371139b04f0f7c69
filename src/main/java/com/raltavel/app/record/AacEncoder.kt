package com.raltavel.app.record

/** 16 kHz mono PCM16 to AAC frames with ADTS headers. */
class AacEncoder {
    fun encode(pcm: ShortArray, n: Int, out: (ByteArray) -> Unit): Unit = TODO("issue: Record tab: record, live text, encrypted pieces, note taker")
    fun finish(out: (ByteArray) -> Unit): Unit = TODO("issue: Record tab: record, live text, encrypted pieces, note taker")
}
