/*
 * Orders files by integer base name, e.g. "2" before "10"; non-integer names come last.
 */
package com.raltavel.app.record

import java.io.File

class LocalAudioFileOrder : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        val a = o1.nameWithoutExtension.toIntOrNull() ?: Int.MAX_VALUE
        val b = o2.nameWithoutExtension.toIntOrNull() ?: Int.MAX_VALUE
        return compareValues(a, b)
    }
}
