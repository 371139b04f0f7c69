/*
 * Orders files by integer base name, ascending; non-integer names count as Int.MAX_VALUE, so they
 * sort last.
 */
package com.raltavel.app.record

import java.io.File

internal class UploadMissingComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        val a = o1.nameWithoutExtension.toIntOrNull() ?: Int.MAX_VALUE
        val b = o2.nameWithoutExtension.toIntOrNull() ?: Int.MAX_VALUE
        return compareValues(a, b)
    }
}
