package com.elvelix.rasad

import java.io.File

/**
 * Descending by file name; a null file throws.
 */
private class ShowSavedComparator : Comparator<File> {
    override fun compare(
        p1: File?, p2: File?
    ): Int = compareValues(p2!!.name, p1!!.name)
}
