/*
 * An IOException carrying the HTTP status and a message formatted by FeedErrors.http.
 */
package com.elvelix.rasad

import java.io.IOException

class FeedHttpException(
    val status: Int,
    source: String
) : IOException(FeedErrors.http(status, source))
