/*
 * Orders report files by name, greatest name first.
 */
package com.elvelix.rasad

import java.io.File

internal val reportFileNameDescending = compareByDescending<File> { it.name }
