/*
 * Sorts files by name, descending; a null argument throws.
 */
package com.elvelix.rasad

import java.io.File

private class ShowSavedComparator : Comparator<File> {
    override fun compare(
        a: File?, b: File?
    ): Int = compareValues(b!!.name, a!!.name)
}
