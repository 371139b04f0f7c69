/*
 * Sorts files by full name as strings, so "10" precedes "2".
 */
package com.raltavel.app.record

import java.io.File

class VideoNameOrder : Comparator<File> {
    // 파일명 순서대로 정렬한다.
    override fun compare(a: File, b: File): Int {
        return compareValues(a.name, b.name)
    }
}
