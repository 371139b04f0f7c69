/*
 * Builds names for temporary playback files in a cache folder named play, and deletes the files in
 * that folder.
 */
package com.raltavel.app.ui

import android.content.Context
import android.util.Log
import java.io.File

/** Scratch space for temporary playback files. */
object PlayTemp {
    private fun dir(context: Context) = File(context.cacheDir, "play").apply { mkdirs() }

    /**
     * Keeps only the last eight characters of id and the letters and digits of ext, so id
     * abc123456789 with .m4a gives play-23456789.m4a.
     */
    fun file(context: Context, id: String, ext: String) =
        File(dir(context), "play-${id.takeLast(8)}." + ext.filter { it.isLetterOrDigit() })

    fun clear(context: Context) {
        try {
            // A missing folder lists as null and is read as no files.
            val files = File(context.cacheDir, "play").listFiles().orEmpty()
            files.forEach { it.delete() }
            val left = File(context.cacheDir, "play").listFiles().orEmpty().size
            Log.i("inote-play", "temporary files deleted: ${files.size}, left: $left")
        } catch (e: Exception) {
        }
    }
}
