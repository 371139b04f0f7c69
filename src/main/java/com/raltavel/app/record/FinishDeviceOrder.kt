/*
 * Sorts files by integer base name, so "2" precedes "10"; names that aren't integers sort last.
 */
package com.raltavel.app.record

import java.io.File

class FinishDeviceOrder : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        val a = o1.nameWithoutExtension.toIntOrNull() ?: Int.MAX_VALUE
        val b = o2.nameWithoutExtension.toIntOrNull() ?: Int.MAX_VALUE
        return compareValues(a, b)
    }
}
